package com.hp.gwlm.platform;

/**
 * Class to represent the name/id of a complex.
 */
public class ComplexId
{
    public ComplexId(String complexName, String serialNumber)
    {
        // If a complex name is given, the native id is
        // <complex name with spaces replaced by underscores>_<serial number>;
        // otherwise it is the serial number alone.
        if (complexName.length() > 0)
            nativeId = new StringBuffer().append(complexName.replace(' ','_')).append("_").append(serialNumber).toString();
        else
            nativeId = serialNumber;
    }

    public String getNativeId()
    {
        return nativeId;
    }

    private final String nativeId;
}
