/*
 * Parses dotted major.minor.patch strings into Version and compares them field by field, major
 * first. compareVersions returns -1 when the first version is newer, 1 when it is older and 0 when
 * equal, so sorting with it puts newer versions first.
 */
package com.obnomex.util;

public class VersionUtil
{
    /**
     * E.g. 2.0.0 against 1.9.9 returns -1 at the major check, while 1.2.3 against 1.2.10 reaches
     * the patch check and returns 1, because fields compare as numbers.
     */
    public static int compareVersions(Version thisV, Version thatV)
    {
        if (thisV.major == thatV.major && thisV.minor == thatV.minor && thisV.patch == thatV.patch)
        {
            return 0;
        }
        else if (thisV.major > thatV.major)
        {
            // this is newer
            return -1;
        }
        else if (thisV.major < thatV.major)
        {
            // this is older
            return 1;
        }
        else if (thisV.major == thatV.major)
        {
            if (thisV.minor > thatV.minor)
            {
                // this is newer
                return -1;
            }
            else if (thisV.minor < thatV.minor)
            {
                // this is older
                return 1;
            }
        }
        // Reached only when majors and minors are equal, since every other case returned above.
        if (thisV.major == thatV.major)
        {
            if (thisV.minor == thatV.minor)
            {
                if (thisV.patch > thatV.patch)
                {
                    // this is newer
                    return -1;
                }
                else if (thisV.patch < thatV.patch)
                {
                    // this is older
                    return 1;
                }
            }
        }
        // equal
        return 0;
    }

    public static int compareVersionStrings(String thisVersion, String thatVersion)
    {
        return compareVersions(parseVersion(thisVersion), parseVersion(thatVersion));
    }

    public static Version parseVersion(String vString)
    {
        Version version = new Version();
        String[] values = vString.split("\\.");

        if (values.length > 0)
        {
            for (int i = 0; i < values.length; i++)
            {
                if (i == 0)
                {
                    try
                    {
                        version.major = Integer.parseInt(values[i]);
                    }
                    catch (ArrayIndexOutOfBoundsException | NumberFormatException e)
                    {
                        version.major = 0;
                    }
                }
                else if (i == 1)
                {
                    try
                    {
                        version.minor = Integer.parseInt(values[i]);
                    }
                    catch (ArrayIndexOutOfBoundsException | NumberFormatException e)
                    {
                        version.minor = 0;
                    }
                }
                else if (i == 2)
                {
                    try
                    {
                        version.patch = Integer.parseInt(values[i]);
                    }
                    catch (ArrayIndexOutOfBoundsException | NumberFormatException e)
                    {
                        version.patch = 0;
                    }
                }
            }
        }
        else
        {
            // Reached when split yields no parts, e.g. for "." whose trailing empty strings are
            // all dropped.
            version.major = 0;
            version.minor = 0;
            version.patch = 0;
        }

        return version;
    }

    /**
     * Fields stay 0 unless parseVersion sets them.
     */
    public static class Version
    {
        int major;
        int minor;
        int patch;
    }

}
