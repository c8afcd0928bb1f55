// Stand-in for Alibaba Cloud public DNS SDK's lookup answer (see DNSResolver).
package com.alibaba.pdns;

public class DomainInfo {
    /** The requested URL with its host replaced by the resolved address. */
    public String url;

    public DomainInfo(String url) {
        this.url = url;
    }
}
