/*
 * Stand-in for Facebook's sharer (com.facebook.share.Sharer): the result of a share, the id of the
 * post in the Facebook stand-in's graph.
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
