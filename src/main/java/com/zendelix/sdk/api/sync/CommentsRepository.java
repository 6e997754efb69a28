package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.verbose.Comment;

/**
 * The user's comments (reviews, questions, answers).
 */
public class CommentsRepository extends ObjectRepository<Comment> {

    CommentsRepository(RepositoryManager manager) {
        super(manager, Type.COMMENTS, Comment.class);
    }

    /** @return a request for the user's review of the object (a comment labelled REVIEW about it), null when there is none */
    public BaseRequest<Comment> loadReviewFor(String ooiId) {
        return request(() -> {
            for (SyncObject row : liveRows()) {
                final Comment comment = read(row.getJson());

                // Returns the first matching row in store order. A null ooiId matches nothing.
                if (comment.getLabels().contains(Label.REVIEW) && comment.getFor() != null
                        && ooiId != null && ooiId.equals(comment.getFor().getId())) {
                    return comment;
                }
            }
            return null;
        });
    }
}
