// Stand-in for the IGAWorks SDK's DeferredLinkListener interface.
package com.igaworks.interfaces;

public interface DeferredLinkListener {
    void onReceiveDeeplink(String deeplink);
}
