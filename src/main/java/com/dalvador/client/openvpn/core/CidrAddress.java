/*
 * Holds an IPv4 address string together with a prefix length, built either from a dotted netmask
 * or from a prefix given directly. Addresses become 32-bit values held in a long so they can be
 * masked. normalizeToNetwork clears the host bits and rewrites the address string in place, and
 * toString renders the result as "a.b.c.d/n".
 */
package com.dalvador.client.openvpn.core;

import java.util.Locale;

class CidrAddress {
    int prefixLength;
    String address;

    public CidrAddress(String address, String netmask) {

        this.address = address;
        //这里面有的是要用Netmask转换过来为前缀长度的，有的本身就是前缀长度不需要转
        this.prefixLength = netmaskToPrefixLength(netmask);
    }

    public CidrAddress(String address, int prefixLength) {
        this.prefixLength = prefixLength;
        this.address = address;

    }

    public boolean normalizeToNetwork() {
        long addr = addressToLong(address);
        long mask = (long) (Math.pow(2, 32) - 1);
        mask = mask << (32 - prefixLength);

        long network = addr & mask;

        if (network != addr) {
            address = String.format(Locale.US, "%d.%d.%d.%d",
                    (network & 0xff000000) >> 24,
                    (network & 0x00ff0000) >> 16,
                    (network & 0x0000ff00) >> 8,
                    network & 0x000000ff);

            return true;
        }

        return false;
    }

    public static int netmaskToPrefixLength(String netmask) {
        long netmaskAddr = addressToLong(netmask);
        netmaskAddr += Math.pow(2, 32);


        int preLen = 0;
        while ((netmaskAddr & 1) == 0) {
            preLen++;
            netmaskAddr = netmaskAddr >> 1;
        }

        if (netmaskAddr == ((long) Math.pow(2, 33) - 1) >> preLen)
            return 32 - preLen;
        else
            return 32;


    }


    static long addressToLong(String ipaddr) {
        String[] ipt = ipaddr.split("\\.");

        long ip = 0;
        ip += Long.parseLong(ipt[0]) << 24;
        ip += Integer.parseInt(ipt[1]) << 16;
        ip += Integer.parseInt(ipt[2]) << 8;
        ip += Integer.parseInt(ipt[3]);
        return ip;

    }

    public long getAddressValue() {
        return addressToLong(address);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", address, prefixLength);
    }
}
