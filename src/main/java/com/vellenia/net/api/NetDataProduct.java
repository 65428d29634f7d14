/*
 * Asks the backend whether this product is enabled with a GET on NetClient's base URL, adding a
 * productId query parameter from NetInterface, and hands the data part to back.
 */
package com.vellenia.net.api;

import com.google.gson.JsonElement;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.NetClient;
import com.vellenia.net.NetInterface;

public class NetDataProduct {

    /** Payload: true while the product is enabled. */
    public void checkState(AbsRequestBack<JsonElement> back) {
        NetClient.send(NetClient.request(NetClient.url("/sjtyApi/app/product/checkState")
                .addQueryParameter("productId", NetInterface.getProductId()).build(), true).get().build(),
                back, NetClient.DATA);
    }
}
