package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ooi.verbose.Task;

/**
 * The tasks and inspections the user writes (e.g. for a facility).
 */
public class TasksRepository extends ObjectRepository<Task> {

    TasksRepository(RepositoryManager manager) {
        // TASKS is not in the community authority's list, so a full sync of that authority does
        // not cover this repository.
        super(manager, Type.TASKS, Task.class);
    }

    /** @return a request for the number of stored tasks */
    public BaseRequest<Integer> getCountRequest() {
        return request(this::count);
    }
}
