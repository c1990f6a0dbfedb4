/*
 * Resolves a host name to a list of address strings in one of two ways. A live DNS lookup also
 * refreshes the host's DnsCache entry, while a cache read returns that stored entry. The cache
 * keeps each host's addresses as one comma-separated string, written by put and returned by get.
 */
package cn.dradeno.net;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class HostResolver {

    public interface DnsCache {
        String get(String domain);

        void put(String domain, String ips);
    }

    private DnsCache cache;

    private final Pattern commaPattern;

    public HostResolver(DnsCache cache) {
        this.cache = cache;
        commaPattern = Pattern.compile(",");
    }

    /**
     * With useCache false, a lookup runs and a failure raises UnknownHostException; with useCache
     * true, only the cache is read and no lookup happens. Null is returned when nothing is found,
     * and a list built from the cache has a fixed size.
     */
    public List<String> resolve(String host, boolean useCache) throws UnknownHostException {
        List<String> ips = null;

        if (host == null) {
            throw new UnknownHostException("hostname == null");
        }

        if (!useCache) {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses != null && addresses.length != 0) {
                ips = new ArrayList<String>(addresses.length);
                for (InetAddress address : addresses) {
                    byte[] ad = address.getAddress();
                    // an IPv6 address keeps its own text form
                    ips.add(ad.length == 4 ? toIp(toLong(ad)) : address.getHostAddress());
                }

                if (cache != null) {
                    cache.put(host, TextUtils.join(",", ips));
                }
            }

        } else {
            if (cache != null) {
                String str = cache.get(host);
                if (str != null && !"".equals(str)) {
                    ips = Arrays.asList(commaPattern.split(str));
                }
            }
        }

        return ips;
    }

    private static long toLong(byte[] bytes) {
        long ipLong = 0;
        if (bytes != null && bytes.length == 4) {
            ipLong = (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8) | ((bytes[2] & 0xff) << 16) | ((bytes[3] & 0xff) << 24);
        }

        return ipLong;
    }

    private static String toIp(long ipLong){
        return (ipLong & 0xff) + "."
                + ((ipLong >> 8) & 0xff) + "."
                + ((ipLong >> 16) & 0xff) + "."
                + ((ipLong >> 24) & 0xff);
    }
}
