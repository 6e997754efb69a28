/*
 * Shows the "my map" entries in a child snippet list, with a count label and a switch bound to
 * OfflineManager2's enabled flag. onCreateView inflates the layout, seeds the switch, then adds
 * the list only if the child manager holds none. The fragment also serves as the list's load and
 * click listener. A switch change goes through FragmentLauncher.requireMembership, and the flag is
 * written only if membership is confirmed; otherwise the switch may be reset quietly.
 */
package com.zendelix.showcase.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.dialogs.download.OfflineManager2
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

/**
 * Displays a list of "my map" items.
 */
class MyMapFragment : ModuleFragment(), CompoundButton.OnCheckedChangeListener,
  SnippetListFragment.LoadListener, SnippetListFragment.ItemClickListener {

  /**
   * Kept so onCheckedChanged can revert the switch while its own listener is detached; null until
   * onCreateView runs.
   */
  private var activeSwitch: Switch? = null
  /**
   * Blank text marks the count as not yet built; onItemsLoaded fills it only once.
   */
  private var countView: TextView? = null

  companion object {

    /**
     * @return an instance of this fragment
     */
    @JvmStatic
    fun newInstance() = MyMapFragment()
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    val binder = ViewBinder.inflate(R.layout.fragment_my_map, inflater, container)

    // Restore state
    var fragment = childFragmentManager.findFragmentById(R.id.fragment_container)

    activeSwitch = binder.findView(R.id.switch_active)
    // Falls back to unchecked when there is no activity or application. The listener is attached
    // only afterwards, so this first assignment does not call onCheckedChanged.
    activeSwitch?.isChecked =
      activity?.application?.let { OfflineManager2.OfflineManagerProvider.get(it).isEnabled }
        ?: false
    activeSwitch?.setOnCheckedChangeListener(this)

    countView = binder.findView(R.id.text_count)

    // After recreation the child manager already holds the restored list, and adding another would
    // stack a second list in the container. Creation is also skipped when FragmentUtils.isAttached
    // rejects this fragment.
    if (fragment == null && FragmentUtils.isAttached(this)) {
      // The list is backed by MyMapRepositoryQuery, shows the empty_list text when it has no
      // items, and offers delete_menu as an item action.
      fragment = SnippetListFragment.builder()
        .setRepositoryQuery(MyMapRepositoryQuery.builder().build())
        .setEmptyViewConfiguration(
          EmptyViewConfiguration.builder().setText(getString(NavigationR.string.empty_list)).build()
        )
        .setActionMenus(*intArrayOf(R.menu.delete_menu))
        .createFragment()
      childFragmentManager.beginTransaction()
        .add(R.id.fragment_container, fragment)
        .commit()
    }
    onViewAttached(binder.findView(R.id.fragment_container))
    return binder.root
  }

  override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
    // isChecked is captured here and applied only when the callback reports confirmation, so an
    // unconfirmed toggle leaves OfflineManager2 unchanged.
    FragmentLauncher.requireMembership(this) { confirmed: Boolean ->
      if (confirmed) {
        activity?.application?.let { OfflineManager2.OfflineManagerProvider.get(it).isEnabled = isChecked }
      } else if (ConnectivityHelper.isBillingAvailable(requireContext())) {
        NavigationActions.showKnowledgePage(
          this,
          KnowledgePageFragment.Config(NavigationActions.HelpPage.MY_MAP)
        )
        // Reset the switch without triggering this listener again
        activeSwitch?.setOnCheckedChangeListener(null)
        activeSwitch?.isChecked = false
        activeSwitch?.setOnCheckedChangeListener(this)
      } else {
        // Here the switch keeps the position the user gave it, while OfflineManager2 is left as it
        // was.
        Logger2.warn(
          javaClass.name,
          "Users should not have the UI option to download items, please check this!"
        )
      }
    }
  }

  override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
    NavigationActions.showSnippetFromFragment(fragment, snippet)
  }

  override fun onItemsLoaded(
    fragment: SnippetListFragment, result: PagedResult<OoiSnippet>?
  ) {
    // A null result or a null item list hides the count.
    if (result?.items != null) {
      // The number comes from the repository's my-map count, not from the loaded page. With 3
      // stored entries, for example, the entry_quantity plural is built for 3. Later loads keep
      // that first text even if the count changes.
      if (countView?.text.isNullOrBlank()) {
        countView?.text = TextBuilder.plural(
          requireContext(),
          NavigationR.plurals.entry_quantity,
          RepositoryManager.instance(requireContext()).getMyMap().getCount()
        ).build()
      }
      countView?.visibility = View.VISIBLE
    } else {
      countView?.visibility = View.GONE
    }
  }
}
