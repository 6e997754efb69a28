/*
 * Lists a user's completed achievements, grouped under a header for each calendar year. onCreate
 * requires a "user_id" argument and obtains the view model. onCreateView sets up the list and then
 * observes the user: either the current user or the user loaded by id, depending on the
 * own-profile flag. Each user emission is regrouped by year and replaces the whole adapter
 * content. The adapter flattens the groups into one mixed list of year strings and Achievement
 * rows, and chooses each row's view type from the element's class.
 */
package com.zendelix.showcase.content.challenge

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.zendelix.format.DateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.Achievement
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.CurrentUserProvider
import com.zendelix.showcase.architecture.viewmodel.UserProfileViewModel
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.header.ScrollRequest
import com.zendelix.showcase.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CompletedChallengesFragment : ModuleFragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: AchievementsAdapter? = null
    private var viewModel: UserProfileViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The id is checked even for the own-profile path, which never reads it.
        if (arguments?.getString("user_id") == null) {
            throw RuntimeException("Cant be started without id argument")
        }

        // The view model is scoped to this fragment, so it survives view recreation but not
        // removal of the fragment.
        viewModel = ViewModelProvider(this)[UserProfileViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_challenges_completed_list, inflater, container)
        setupToolbar(viewBinder.findView(R.id.toolbar))

        val ctx = requireContext()
        adapter = AchievementsAdapter(ctx)
        recyclerView = viewBinder.findView(com.zendelix.showcase.R.id.recycler_view)

        recyclerView?.let {
            val dividerConfig = DividerConfig
                .builder()
                .setInsetPx(32)
                .setShowTop(true)
                .build(requireContext())
            it.addItemDecoration(ScrollRequest(dividerConfig))
        }

        // This gives 16dp of padding above and below the list content, with no horizontal padding.
        val padding = DisplayUtils.dpToPx(requireContext(), 16f)
        recyclerView?.setPadding(0, padding, 0, padding)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter

        // The flag defaults to true, and `!= false` also holds when arguments are null, so a
        // missing value is treated as the user's own profile.
        if (arguments?.getBoolean("arg_own_profile_ref_tag", true) != false) {
            CurrentUserProvider.forFragment(this).observe(viewLifecycleOwner) { user: User? ->
                showAchievements(user)
            }
        } else {
            // This loads the user by id. The let only runs if the id is non-null, which onCreate
            // has already enforced.
            arguments?.getString("user_id")?.let { userId ->
                viewModel?.loadUser(userId)?.observe(viewLifecycleOwner) { user: User? ->
                    showAchievements(user)
                }
            }
        }

        onViewAttached(viewBinder.root)
        return viewBinder.root
    }

    private fun showAchievements(user: User?) {
        // A null emission leaves the previously shown achievements in place.
        if (user == null) {
            return
        }

        // groups the achievements by the calendar year they were achieved in
        val achievements = mutableMapOf<String, MutableList<Achievement>>()
        for (item in user.achievements) {
            // A formatter is created for every achievement. It only converts achievedAt into a
            // value with toMillis.
            val dateFormatter = OoiFormatter.create(requireContext())
                .dateFormatter
            val formatValue = dateFormatter.format(item.achievedAt)
            // The four-digit year is taken in the default locale and time zone, so an achievement
            // near midnight on New Year can fall into a neighbouring year.
            val achievedYear = SimpleDateFormat("yyyy", Locale.getDefault()).format(Date(formatValue.toMillis()))
            // The first achievement of a year creates that year's list, and later ones are
            // appended in source order.
            if (!achievements.contains(achievedYear)) {
                achievements[achievedYear] = mutableListOf()
            }
            achievements[achievedYear]?.add(item)
        }

        adapter?.setAchievements(achievements)
    }

    class AchievementsAdapter(ctx: Context) : RecyclerView.Adapter<AchievementsAdapter.ItemViewHolder>() {

        /**
         * These two constants are the only view types that createItemView and getItemViewType
         * accept.
         */
        private val viewTypeHeader = 110
        private val viewTypeAchievement = 111
        private val glideRequests = OAGlide.with(ctx)
        /**
         * This holds String elements as year headers and Achievement elements as rows, in display
         * order.
         */
        private var items: List<Any> = emptyList()

        fun setAchievements(achievements: Map<String, List<Achievement>>) {
            // each year header is followed by the achievements of that year
            items = achievements.flatMap { listOf<Any>(it.key) + it.value }
            // The whole list is replaced, so every row is rebound.
            notifyDataSetChanged()
        }

        /**
         * Any view type other than the two constants throws.
         */
        fun createItemView(parent: ViewGroup, viewType: Int): ItemViewHolder = when (viewType) {
            viewTypeHeader -> ItemViewHolder(SectionHeaderView(parent.context))
            viewTypeAchievement -> ItemViewHolder(AchievementView(parent.context))
            else -> throw ClassCastException("Unknown viewType")
        }

        fun bindItem(holder: ItemViewHolder, position: Int) {
            when (holder.itemViewType) {
                viewTypeHeader -> (holder.itemView as SectionHeaderView).setTitle(items[position] as String)
                viewTypeAchievement -> (holder.itemView as AchievementView).bind(
                    glideRequests,
                    items[position] as Achievement
                )
            }
        }

        /**
         * The view type comes from the element's runtime class, so a string is always a header.
         * Any other type throws.
         */
        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is String -> viewTypeHeader
            is Achievement -> viewTypeAchievement
            else -> throw ClassCastException("Unknown viewType")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return createItemView(parent, viewType)
        }

        /**
         * Binding trusts the holder's view type to match the element at the position, and casts
         * the view and the item accordingly.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            bindItem(holder, position)
        }

        override fun getItemCount(): Int = items.size

        class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)

        class SectionHeaderView(ctx: Context) : LinearLayout(ctx) {

            init {
                // Each header spans the full list width on a white background, so it covers the
                // divider area.
                layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )

                setBackgroundColor(ContextCompat.getColor(ctx, com.zendelix.showcase.R.color.oa_white))
            }

            /**
             * Kotlin runs property initializers and init blocks in declaration order, so titleView
             * exists before the second init block adds it.
             */
            var titleView: TextView = TextView(ctx).apply {
                setTextColor(ContextCompat.getColor(ctx, com.zendelix.showcase.R.color.oa_black))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

                val padding = DisplayUtils.dpToPx(ctx, 16f)
                setPadding(padding, 0, padding, 0)
            }

            init {
                addView(titleView)
            }

            fun setTitle(title: String) {
                titleView.text = title
            }
        }

        class AchievementView(ctx: Context) : LinearLayout(ctx) {

            var title: TextView

            var completedDate: TextView

            var badgeView: ImageView

            init {
                // With attachToRoot set to true, the call returns this view. The lookups below
                // search the inflated children.
                val view = LayoutInflater.from(context).inflate(R.layout.list_item_challenges_badges, this, true)
                setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                badgeView = view.findViewById(R.id.badge_image)
                title = view.findViewById(R.id.challenge_name)
                completedDate = view.findViewById(R.id.completed_date)
            }

            fun bind(glideRequests: GlideRequests, achievement: Achievement) {
                title.text = achievement.title

                val formattedValue = OoiFormatter.create(context)
                    .dateFormatter
                    .let {
                        it.format(achievement.achievedAt)
                    }

                // achievedAt is shown as a long-style date in the default locale, using the same
                // toMillis conversion as the year grouping.
                completedDate.text = DateFormat.getDateInstance(
                    DateFormat.LONG,
                    Locale.getDefault()
                ).format(Date(formattedValue.toMillis()))

                // The badge comes from the first image of the achievement's definition, cast to
                // IdObject. The default badge shows while loading and on error, cropped to a
                // circle.
                glideRequests.load(
                    OAImage.builder(achievement.achievement.images[0] as IdObject).build()
                )
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.ic_badge_default)
                    .error(R.drawable.ic_badge_default)
                    .circleCrop()
                    .into(badgeView)
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(userId: String?, ownProfile: Boolean = true): CompletedChallengesFragment {
            val arguments = Bundle().apply {
                putInt("module_title_id", com.zendelix.showcase.R.string.community_achievements)
                putString("user_id", userId)
                putBoolean("arg_own_profile_ref_tag", ownProfile)
            }
            return CompletedChallengesFragment().apply { this.arguments = arguments }
        }
    }
}
