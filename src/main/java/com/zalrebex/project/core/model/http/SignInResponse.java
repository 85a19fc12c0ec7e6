package com.zalrebex.project.core.model.http;

import java.util.List;

/** The server's answer to a sign-in by PIN: the access token and the user's virtual networks. */
public class SignInResponse {
    private String accessToken;
    private List<VirtualNetwork> virtualNetworkList;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public List<VirtualNetwork> getVirtualNetworkList() {
        return virtualNetworkList;
    }

    public void setVirtualNetworkList(List<VirtualNetwork> virtualNetworkList) {
        this.virtualNetworkList = virtualNetworkList;
    }
}
