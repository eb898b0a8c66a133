/*
 * Shows a four-tab dashboard for the ad SDK whose id arrives as an int extra. onCreate inflates
 * the layout, hands the SDK to the view model and wires the tab clicks. Each click stores
 * selectedTab and calls updateTabs, which shows only that tab's RecyclerView and restyles the tabs
 * and separators. Between onStart and onStop, one parent coroutine collects four view-model flows,
 * each feeding the adapter of its own tab. onDestroy asks the view model to log dashboard info.
 */
package com.mibefen.sdk.configuration.dashboard.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.mibefen.sdk.R
import com.mibefen.sdk.engine.AdSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import p.haeg.ads.AppScopes
import p.haeg.ads.DashboardTab
import p.haeg.ads.DashboardViewModel
import p.haeg.ads.SectionAdapter

class DashboardActivity : Activity() {

    companion object {
        /**
         * The id is stored as an Int so that onCreate can read it back with getIntExtra.
         * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen.
         */
        fun start(context: Context, mediation: AdSdk) {
            val intent = Intent(context, DashboardActivity::class.java)
            intent.putExtra("MEDIATION", mediation.id.toInt())
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            context.startActivity(intent)
        }
    }

    private val viewModel: DashboardViewModel by lazy { DashboardViewModel() }

    /**
     * This is first read in setupViews, which runs after setContentView, so findViewById can find
     * the lists. Lazy caches that first lookup, and each tab keeps its own adapter.
     */
    private val sections: Map<DashboardTab, SectionRecyclerAndAdapter> by lazy {
        mapOf(
            DashboardTab.GENERAL_INFO to SectionRecyclerAndAdapter(
                findViewById(R.id.rv_general_info_section),
                SectionAdapter()
            ),
            DashboardTab.MEDIATIONS to SectionRecyclerAndAdapter(
                findViewById(R.id.rv_mediations_section),
                SectionAdapter()
            ),
            DashboardTab.AD_NETWORKS to SectionRecyclerAndAdapter(
                findViewById(R.id.rv_ad_networks_section),
                SectionAdapter()
            ),
            DashboardTab.FEATURES to SectionRecyclerAndAdapter(
                findViewById(R.id.rv_features_test_section),
                SectionAdapter()
            )
        )
    }

    private val btnDone: TextView? by lazy { findViewById(R.id.btn_done) }
    /**
     * The tab views have non-null types, while the button, separators and disclaimer are nullable
     * and reached with safe calls.
     */
    private val tabGeneralInfo: TextView by lazy { findViewById(R.id.tab_general_info) }
    private val tabMediations: TextView by lazy { findViewById(R.id.tab_mediations) }
    private val tabAdNetworks: TextView by lazy { findViewById(R.id.tab_ad_networks) }
    private val tabFeatures: TextView by lazy { findViewById(R.id.tab_features) }

    private val separator1: View? by lazy { findViewById(R.id.tab_separator1) }
    private val separator2: View? by lazy { findViewById(R.id.tab_separator2) }
    private val separator3: View? by lazy { findViewById(R.id.tab_separator3) }

    private val featuresDisclaimer: TextView? by lazy { findViewById(R.id.tv_features_test_disclaimer) }

    /**
     * updateTabs is only called from tab clicks. Until the first click, the section and separator
     * visibility comes from the layout.
     */
    private var selectedTab = DashboardTab.GENERAL_INFO
    /**
     * This is the parent of the four collector coroutines, so cancelling it stops every collector.
     */
    private var job: Job? = null

    private fun setupViews() {
        btnDone?.setOnClickListener { finish() }

        sections.values.forEach { section ->
            section.rv?.let { it.adapter = section.adapter }
        }

        listOf(
            tabGeneralInfo to DashboardTab.GENERAL_INFO,
            tabMediations to DashboardTab.MEDIATIONS,
            tabAdNetworks to DashboardTab.AD_NETWORKS,
            tabFeatures to DashboardTab.FEATURES
        ).forEach { (view, tab) ->
            view.setOnClickListener {
                selectedTab = tab
                updateTabs()
            }
        }
    }

    private fun updateTabs() {
        listOf(tabGeneralInfo, tabMediations, tabAdNetworks, tabFeatures).forEach { tab ->
            tab.setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))
            tab.setBackgroundResource(android.R.color.transparent)
        }

        val selectedView = when (selectedTab) {
            DashboardTab.GENERAL_INFO -> tabGeneralInfo
            DashboardTab.MEDIATIONS -> tabMediations
            DashboardTab.AD_NETWORKS -> tabAdNetworks
            DashboardTab.FEATURES -> tabFeatures
        }

        // The selected tab's list is shown and the other three are set to GONE, so they take no
        // space.
        sections.forEach { (tab, section) ->
            section.rv?.visibility = if (tab == selectedTab) View.VISIBLE else View.GONE
        }

        featuresDisclaimer?.visibility = if (selectedTab == DashboardTab.FEATURES) View.VISIBLE else View.GONE

        // Separator n is hidden when tab n or tab n+1 is selected. For example, selecting
        // MEDIATIONS hides separators 1 and 2 and shows separator 3.
        separator1?.visibility =
            if (selectedTab in listOf(DashboardTab.GENERAL_INFO, DashboardTab.MEDIATIONS)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        separator2?.visibility =
            if (selectedTab in listOf(DashboardTab.MEDIATIONS, DashboardTab.AD_NETWORKS)) {
                View.GONE
            } else {
                View.VISIBLE
            }

        separator3?.visibility =
            if (selectedTab in listOf(DashboardTab.AD_NETWORKS, DashboardTab.FEATURES)) View.GONE else View.VISIBLE

        selectedView.setTextColor(ResourcesCompat.getColor(selectedView.resources, android.R.color.white, null))
        selectedView.setBackgroundResource(R.drawable.dashboard_selected_tab_bg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        actionBar?.hide()

        setContentView(R.layout.activity_dashboard)

        viewModel.apply {
            // If there is no intent, null is passed. If the extra is missing, the default -1 is
            // passed.
            setAdSdk(AdSdk.valueFrom(intent?.getIntExtra("MEDIATION", -1)))
            initialize()
        }

        setupViews()
    }

    override fun onDestroy() {
        // The info is logged before super.onDestroy runs.
        viewModel.logDashboardInfo()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Any earlier collection job is cancelled first, so two sets of collectors never feed the
        // same adapters.
        job?.cancel()

        // appScope is not tied to this activity, so cancelling in onStop is what ends collection.
        // Dispatchers.Main makes setItems run on the main thread.
        job = AppScopes.appScope.launch(Dispatchers.Main) {
            listOf(
                DashboardTab.GENERAL_INFO to viewModel.getGeneralInfoFlow(),
                DashboardTab.MEDIATIONS to viewModel.getMediationStatusFlow(),
                DashboardTab.AD_NETWORKS to viewModel.getAdNetworkFlow(),
                DashboardTab.FEATURES to viewModel.getFeaturesFlow(),
            ).forEach { (tab, flow) ->
                launch {
                    flow.collect {
                        // A null emission becomes an empty list, which clears that section.
                        sections[tab]?.adapter?.setItems(it ?: emptyList())
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        job?.cancel()
    }

    /**
     * Data class containing a RecyclerView and its adapter
     */
    data class SectionRecyclerAndAdapter(
        val rv: RecyclerView?,
        val adapter: SectionAdapter
    )
}
