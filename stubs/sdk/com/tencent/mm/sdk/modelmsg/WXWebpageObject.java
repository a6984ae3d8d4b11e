// Stand-in for the WeChat SDK's WXWebpageObject: a shared web page link, as plain data.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
