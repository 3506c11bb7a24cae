/*
 * Small helpers for Microsoft Graph work: joining a DOM node's child text, and choosing the Graph
 * base URL for a user.
 */
package com.norberen.citeboard;

import org.w3c.dom.Node;

public class GraphUtils {
    public static String getElementText(Node parent) {
        String result = "";
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                result += node.getTextContent();
            } else if (node.getNodeType() == Node.TEXT_NODE) {
                result += node.getTextContent();
            }
        }
        return result;
    }

    public static boolean containsDash(String s) {
        return s.contains("-");
    }

    public static String userEndpoint(String userId) {
        // An id with a dash, such as "ab-12", selects the signed-in user's /me path; one without a
        // dash, such as "ab12", gives users/ab12.
        return (containsDash(userId) ? "https://graph.microsoft.com/v1.0/me" : "https://graph.microsoft.com/v1.0/" + "users/" + userId);
    }

}
