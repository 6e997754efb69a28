package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree

/**
 * This tree or the first of its descendants (depth first) with the id, or null; the Kotlin name of
 * [CategoryTree.findCategory], which does the search.
 */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun CategoryTree.findCategory(id: String?): CategoryTree? = findCategory(id)

/**
 * The categories of this tree (itself included) whose ids are among the ids, in the tree's order
 * (depth first); ids the tree does not have are left out.
 */
fun CategoryTree.findCategories(ids: Collection<String>): List<Category> {
    val found = mutableListOf<Category>()
    // The deque is used as a stack instead of recursion, so a deep tree does not deepen the call
    // stack.
    val pending = ArrayDeque<CategoryTree>().apply { add(this@findCategories) }

    while (pending.isNotEmpty()) {
        val category = pending.removeFirst()

        // Every node with a listed id is added, so an id that occurs twice in the tree gives two
        // entries.
        if (category.id in ids) {
            found.add(category)
        }

        // children go first, in their order: depth first
        category.categories.asReversed().forEach { pending.addFirst(it) }
    }

    return found
}
