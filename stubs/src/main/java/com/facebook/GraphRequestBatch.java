/*
 * Stand-in for Facebook's request batch (com.facebook.GraphRequestBatch): Graph requests that the
 * Facebook stand-in's graph answers one after another.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphRequestBatch {

    final List<GraphRequest> requests;

    public GraphRequestBatch(GraphRequest... requests) {
        this.requests = new ArrayList<>(Arrays.asList(requests));
    }
}
