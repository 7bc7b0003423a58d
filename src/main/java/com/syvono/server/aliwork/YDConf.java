/*
 * Maps each YiDa query kind to the API path that YDClient appends to its configured base URL.
 */
package com.syvono.server.aliwork;

public class YDConf {

    public enum FORM_QUERY {
        retrieve_list_all("/v1.0/yida/forms/instances/advances/queryAll"),
        retrieve_search_process("/v1.0/yida/processes/instances");

        public final String path;

        FORM_QUERY(String path) {
            this.path = path;
        }
    }
}
