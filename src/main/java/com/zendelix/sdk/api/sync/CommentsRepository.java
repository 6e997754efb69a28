package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.objects.ooi.verbose.Comment;

/**
 * The user's comments (reviews, questions, answers).
 */
public class CommentsRepository extends ObjectRepository<Comment> {

    CommentsRepository(RepositoryManager manager) {
        super(manager, Type.COMMENTS, Comment.class);
    }
}
