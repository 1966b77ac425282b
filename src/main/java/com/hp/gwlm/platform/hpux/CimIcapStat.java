package com.hp.gwlm.platform.hpux;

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
 * This class wraps access to the IcodData property of the HP_NParDynamicProfile
 * CIM instance with ProfileID=0 in the root/cimv2/npar namespace.
 */
public class CimIcapStat {

    /**
     * Raw bytes of the IcodData property.
     * It is the caller's responsibility to do catch NPE, length mismatch, etc.
     * <p>
     * The instance data from the CIM object is read and saved into data in the constructor.
     * No more CIM access is done after that. So for example if an NPAR size needs to be checked
     * before and after some operation, the caller must create a new instance of this object each time.
     */
    protected UnsignedInt8[] data;

    // byte offsets into data[] for various useful fields
    private static final int DATA_FMT = 0;
    private static final int UNLICENSED_CPUS = 1;
    private static final int UNLICENSED_CELLS = 2;
    private static final int MCICAP_SEQUENCE_NUMBER = 3;
    private static final int UNLICENSED_MEMORY = 4;
    private static final int CURRENT_TEMPORARY_CAPACITY = 8;
    private static final int UNUSED = 12;
    private static final int VERSION = 16;
    private static final int VERSION_LEN = 8;
    private static final int THIRTY_MIN_SYNC = 24;
    private static final int TWELVE_HOUR_SYNC = 25;
    private static final int UPGRADE = 26;
    private static final int TICOD_WARNING_PERIOD = 27;
    private static final int CODEWORD_SEQUENCE_NUMBER = 28;
    private static final int APPLIED_TEMPORARY_CAPACITY = 32;
    private static final int COMPLIANCE_HISTORY = 36;
    private static final int FLAGS = 40;
    private static final int HEARTBEATS = 56;
    private static final int INTENDED_ACTIVE = 72;
    private static final int ACTUAL_ACTIVE = 88;
    private static final int MCIAP_BROKER_ADDRESS = 104;
    private static final int MCICAP_BROKER_PASSWORD = 120;
    private static final int RESERVED = 136;

    private static final int GROUPB_SIZE = 768;
    public static final int MAX_PARS = 16;


    /**
     * The only data format version this implementation knows how to read.
     */
    public static final int REQUIRED_DATA_FORMAT_VERSION = 1;

    /**
     * CIM namespace serving the profile.
     */
    public static final String NPAR_NS = "root/cimv2/npar";

    private static final int TIMEOUT_MS = 5000;

    /**
     * Simply converts a byte containing a signed number in the range [-128, 127] into
     * its equivalent integer value in the range [0:255].
     * 
     * @param b -- the byte
     * @return the unsigned equivalent int.
     */
    private static int unsignedByteToInt (byte b) {
        return (int) b & 0xFF;
    }
    
    /**
     * Convert one byte to a hex string.
     *
     * @param b - the byte
     * @return the unsigned byte representation as a String
     */
    protected static String byteToHex (byte b) {
        int i = b & 0xFF;
        return Integer.toHexString (i);
    }

    /**
     * Read 4 consecutive bytes and return them as a (big endian) integer.
     * 
     * @param offset -- starting byte
     * @return the integer value
     */
    private int intValue (int offset) {
        int val = 0;

        for (int i = 0; i < 4; ++i) {
            byte b = data[i + offset].byteValue();
            val += unsignedByteToInt(b) << ((3 - i) * 8);
        }
        return val;
    }

    /**
     * Read len consecutive bytes starting at offset and return them as a String.
     * Will stop at first embedded 0 byte, because it's probably a C string.
     * 
     * @param offset -- starting byte
     * @param len -- number of bytes to get
     * @return the String value
     */
    private String stringValue (int offset, int len) {
        StringBuffer val = new StringBuffer(len);
        for (int i = offset; i < offset + len && data[i].byteValue() != 0; ++i) {
            String aChar = (new Character((char) data[i].byteValue())).toString();
            val.append(aChar);
        }
        return val.toString();
    }
    
    /**
     * Get CIM data on the iCAP status of this system.
     * 
     * @throws CIMException
     */
    void updateData () throws CIMException {
        CIMNameSpace ns = new CIMNameSpace ();
        ns.setNameSpace (NPAR_NS);
        CIMClient client = new CIMClient(ns);
        try {
            client.setTimeout (TIMEOUT_MS);
            CIMObjectPath path = new CIMObjectPath ("HP_NParDynamicProfile");

            path.addKey ("ProfileID", new CIMValue(new Integer(0)));

            CIMInstance instance = client.getInstance(path, /* localOnly */true,
                    /* includeQualifiers */false, /* includeClassOrigin */false, null);

            CIMProperty profile = instance.getProperty("IcodData");
            if (profile == null) {
                throw new CIMException (
                        "CIM_ERR_NO_SUCH_PROPERTY",
                        "Instant Capacity status information is unexpectedly unavailable from the" +
                        " WBEM provider (missing property HP_NParDynamicProfile.PROP_IcodData)." +
                        "   Please verify that the cimserver is running, the iCAP provider is" +
                        " properly registered (cimprovider -ls), and the icod_stat command is" +
                        " functioning correctly." +
                        "  This could be a temporary condition resulting from heavy system load.");
            }
            CIMValue val = profile.getValue();
            @SuppressWarnings("unchecked")
            Vector<UnsignedInt8> vector = (Vector<UnsignedInt8>) val.getValue();
            assert (vector.size() == GROUPB_SIZE);
            data = vector.toArray(new UnsignedInt8[GROUPB_SIZE]);
        } finally {
            try {
                client.close();
            } catch (Exception e) {
                Log.log (Level.FINE, e);
            }
        }
    }

    /**
     * Constructor - allocates and reads CIM data on the iCAP status.
     *
     * @throws CIMException
     */
    public CimIcapStat () throws CIMException {
        updateData();
    }

    /**
     * Returns the data format version. If this does not match the expected version, the data will probably
     * be mis-interpreted.
     * 
     * @return data format version
     */
    public int getDataFormatVersion () {
        return data[DATA_FMT].intValue();
    }
    
    /**
     * Returns the number of unlicensed CPUs.
     * 
     * @return the number of unlicensed CPUs
     */
    public int getUnlicensedCPUs () {
        return data[UNLICENSED_CPUS].intValue();
    }

    /**
     * Returns the number of unlicensed cells.
     *
     * @return the number of unlicensed cells
     */
    public int getUnlicensedCells () {
        return data[UNLICENSED_CELLS].intValue();
    }

    /**
     * Returns the amount of unlicensed memory.
     *
     * @return the amount of unlicensed memory
     */
    public int getUnlicensedMemory () {
        return intValue(UNLICENSED_MEMORY);
    }

    /**
     * Return the intended number of active CPUs in this npar.
     *
     * @param partition -- partition number; currently 0..15
     * 
     * @return the intended active
     */
    public int getPartitionIntendedActive (int partition) {
        assert (partition >= 0);
        assert (partition < MAX_PARS);
        return data[INTENDED_ACTIVE + partition].intValue();
    }

    /**
     * Return the actual number of active CPUs in this npar.
     *
     * @param partition -- partition number; currently 0..15
     * 
     * @return the actual active
     */
    public int getParitionActualActive (int partition) {
        assert (partition >= 0);
        assert (partition < MAX_PARS);
        return data[ACTUAL_ACTIVE + partition].intValue();
    }


    /**
     * Return the flags byte of a particular partition.
     *
     * @param partition -- partition number; currently 0..15
     * 
     * @return the partition flags
     */
    public int getPartitionFlags (int partition) {
        assert (partition >= 0);
        assert (partition < MAX_PARS);
        return data[FLAGS + partition].intValue();
    }

    /**
     * Returns the current temporary capacity balance.
     * 
     * @return the TiCAP balance
     */
    public int getTiCapBalance() {
        return intValue(CURRENT_TEMPORARY_CAPACITY);
    }

    /**
     * Returns the applied temporary capacity balance.
     * 
     * @return the applied TiCAP balance
     */
    public int getAppliedTiCapBalance() {
        return intValue(APPLIED_TEMPORARY_CAPACITY);
    }

    /**
     * Returns the iCAP version string.
     *
     * @return the iCAP version string
     */
    public String getIcapVersion() {
        return stringValue(VERSION, VERSION_LEN);
    }

    /**
     * Constructor for unit testing.
     * @param testData array of byte values to construct from
     */
    protected CimIcapStat(int[] testData) {
        UnsignedInt8[] byteData = new UnsignedInt8[testData.length];
        for (int i = 0; i < testData.length; ++i) {
            byteData[i] = new UnsignedInt8((short) (byte)testData[i]);
        }
        data = byteData;
    }
}
