package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.util.Log;

import java.util.Vector;
import java.util.logging.Level;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.cim.UnsignedInt8;
import org.snia.wbem.client.CIMClient;

/**
 * CimIcapStat is a Java representation of the CIM iCAP status.
 *
 */
public class CimIcapStat {
    
    protected UnsignedInt8 data[];

    private static final int DATA_FMT                   = 0;  // unsigned int
    private static final int UNLICENSED_CPUS            = 1;  // unsigned int
    private static final int UNLICENSED_CELLS           = 2;  // unsigned int
    private static final int MCICAP_SEQUENCE_NUMBER     = 3;  // int
    private static final int UNLICENSED_MEMORY          = 4;  // unsigned long
    private static final int CURRENT_TEMPORARY_CAPACITY = 8;  // long
    private static final int UNUSED                     = 12; // 4 bytes
    private static final int VERSION                    = 16; // string
    private static final int VERSION_LEN                = 8;
    private static final int THIRTY_MIN_SYNC            = 24; // signed char
    private static final int TWELVE_HOUR_SYNC           = 25; // signed char
    private static final int UPGRADE                    = 26; // unsigned char
    private static final int TICOD_WARNING_PERIOD       = 27; // unsigned char
    private static final int CODEWORD_SEQUENCE_NUMBER   = 28; // unsigned int
    private static final int APPLIED_TEMPORARY_CAPACITY = 32; // long
    private static final int COMPLIANCE_HISTORY         = 36; // 4 bytes
    private static final int FLAGS                      = 40; // 16 bytes
    private static final int HEARTBEATS                 = 56; // 16 bytes
    private static final int INTENDED_ACTIVE            = 72; // 16 bytes
    private static final int ACTUAL_ACTIVE              = 88; // 16 bytes
    private static final int MCIAP_BROKER_ADDRESS       = 104;// 16 bytes
    private static final int MCICAP_BROKER_PASSWORD     = 120;// 16 bytes
    private static final int RESERVED			= 136;
    private static final int GROUPB_SIZE                = 768;

    public static final int MAX_PARS = 16;
    public static final int REQUIRED_DATA_FORMAT_VERSION = 1;

    /**
     * The iCAP Namespace where the cim object is stored.
     */
    public static final String NPAR_NS = "root/cimv2/npar";

    private static final int TIMEOUT_MS = 5000;

    /**
     * Converts a raw byte to a 32 bit unsigned representation of the value.
     */
    private static int unsignedByteToInt(byte b) {
	return (int) b & 0xFF;
    }

    /**
     * Converts a byte to a hex string representation.
     */
    protected static String byteToHex(byte b) {
	int i = b & 0xFF;
        return Integer.toHexString(i);
    }	

    private int intValue(int offset) {
        int val2 = 0;
        for (int i=0; i < 4; i++) {
            byte b = data[i+offset].byteValue();
            val2 += (unsignedByteToInt(b) << (8*(4-i-1)));
        }
	return val2;
    }

    private String stringValue(int offset, int len) {
	StringBuffer val = new StringBuffer(len);
	for(int i = offset; i < (offset+len) && data[i].byteValue() != 0; i++) {
            String aChar = new Character((char)data[i].byteValue()).toString();
            val.append(aChar);
        }
	return val.toString();
    }

    void updateData() throws CIMException {

        CIMNameSpace ns = new CIMNameSpace();
        ns.setNameSpace(NPAR_NS);

        CIMClient client = new CIMClient(ns);

        try {
            client.setTimeout(TIMEOUT_MS);

            CIMObjectPath path =
                new CIMObjectPath("HP_NParDynamicProfile");

            path.addKey("ProfileID", new CIMValue(new Integer(0)));

            CIMInstance instance = client.getInstance(path,
                /* localOnly */      true,
                /* includeQualifiers */ false,
                /* includeClassOrigin */ false,
                /* propertyList */       null);

            CIMProperty profile = instance.getProperty("IcodData");
            CIMValue val = profile.getValue();
            Vector vector = (Vector)val.getValue();
            assert (vector.size() == GROUPB_SIZE);
            data = (UnsignedInt8[]) vector.toArray(
                new UnsignedInt8[GROUPB_SIZE]);

        } finally {
            try {
                client.close();
            } catch (java.lang.Exception e) {
                Log.log(Level.FINE, e);
            }
        }
    }

    /**
     * Creates a new CimIcapStat object and calls the Cimom to update its
     * internal representation of the state.
     */
    public CimIcapStat() throws CIMException {
        updateData();
    }

    public int getDataFormatVersion() {
        return data[DATA_FMT].intValue();
    }

    /**
     * Returns the total number of unlicensed CPUs on the system.
     */
    public int getUnlicensedCPUs() { 
	return data[UNLICENSED_CPUS].intValue();
    }

    /**
     * Returns the total number of unlicensed CELLS on the system.
     */
    public int getUnlicensedCells() { 
	return data[UNLICENSED_CELLS].intValue();
    }

    /**
     * Returns the total amount of unlicensed memory on the system.
     */
    public int getUnlicensedMemory() { 
	return intValue(UNLICENSED_MEMORY);
    }

    /**
     * Returns the intended number of active CPUs for the partition.
     */
    public int getPartitionIntendedActive(int partition) {
	assert partition >= 0;
	assert partition < MAX_PARS;
        return data[INTENDED_ACTIVE + partition].intValue();
    }

    /**
     * Returns the actual number of active CPUs for the partition.
     */
    public int getParitionActualActive(int partition) {
	assert partition >= 0;
	assert partition < MAX_PARS;
        return data[ACTUAL_ACTIVE + partition].intValue();
    }

    /**
     * Returns the flags byte for the partition.
     */
    public int getPartitionFlags(int partition) {
	assert partition >= 0;
	assert partition < MAX_PARS;
        return data[FLAGS + partition].intValue();
    }

    /**
     * Returns the current temporary iCAP credit balance.
     */
    public int getTiCapBalance() {
	return intValue(CURRENT_TEMPORARY_CAPACITY);
    }

    /**
     * Returns the applied temporary iCAP credit balance.
     */
    public int getAppliedTiCapBalance() {
        return intValue(APPLIED_TEMPORARY_CAPACITY);
    }

    /**
     * Returns the iCAP version label.
     */
    public String getIcapVersion() {
	return stringValue(VERSION, VERSION_LEN);
    }

    /**
     * Constructs a CimIcapStat object from test data.
     */
    protected CimIcapStat (int[] data) {
	UnsignedInt8 byteData[] = new UnsignedInt8[data.length];
	for (int i = 0; i < data.length; i++) {
            byteData[i] = new UnsignedInt8((byte)data[i]);
	}
	this.data = byteData;
    }
}
