package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the OData query of a Graph request: $select, $filter and $orderby, each value
 * URL-encoded (a space as %20), joined by "&" in the order they were given.
 */
public class MSParamsBuilder {
    private final StringBuilder params = new StringBuilder();

    public MSParamsBuilder select(String fields) {
        return add("$select", fields);
    }

    public MSParamsBuilder filter(String filter) {
        return add("$filter", filter);
    }

    public MSParamsBuilder orderBy(String order) {
        return add("$orderby", order);
    }

    public String build() {
        return params.toString();
    }

    private MSParamsBuilder add(String name, String value) {
        try {
            params.append(params.length() == 0 ? "" : "&").append(name).append('=')
                    .append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }
}
