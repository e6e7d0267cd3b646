// Stand-in for com.mediakind.neptune.common.http.util.ApiUtil (MediaKind Neptune common library, not on any
// registry): builds the WFSMessage XML text of a device's answer to the workflow engine, in the form that the
// engine's message Marshaller writes and reads (WFSMessage / MessageBody / ParameterList / Parameter), as the body
// of a SOAP envelope, the form in which the engine's async response consumer reads it.
package com.mediakind.neptune.common.http.util;

import java.util.List;
import java.util.Map;

public final class ApiUtil {

    private ApiUtil() {
    }

    /**
     * @param uid    the message UID
     * @param key    the request key
     * @param type   the message type (ack, nack, notification, ...)
     * @param params parameters; values are written as given (callers escape them for XML), a List becomes a List
     *               parameter with the items named {@code name[i]}
     * @return the SOAP envelope text
     */
    public static String getDeviceRequestPayload(String uid, String key, String type, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>");
        sb.append("<WFSMessage UID=\"").append(attr(uid)).append("\" Type=\"").append(attr(type))
                .append("\" RequestKey=\"").append(attr(key)).append("\" MessageOrigin=\"\">");
        sb.append("<MessageBody><ParameterList>");
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                appendParameter(sb, e.getKey(), e.getValue());
            }
        }
        sb.append("</ParameterList></MessageBody></WFSMessage></soapenv:Body></soapenv:Envelope>");
        return sb.toString();
    }

    private static void appendParameter(StringBuilder sb, String name, Object value) {
        if (value instanceof List) {
            sb.append("<Parameter DataType=\"List\" Name=\"").append(attr(name)).append("\">");
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                appendParameter(sb, name + "[" + i + "]", list.get(i));
            }
            sb.append("</Parameter>");
        } else {
            sb.append("<Parameter DataType=\"String\" Name=\"").append(attr(name)).append("\"><Value>")
                    .append(value == null ? "" : value.toString()).append("</Value></Parameter>");
        }
    }

    private static String attr(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
