/*
 * Backs an expandable node list from a list of ServerInfo groups. Group rows and child rows are
 * both built by bind, differing only in their name, VIP flag, delay and indent. setNewData only
 * replaces the list that the counts and rows read, and it sends no change notification itself.
 */
package com.fenledex.vpn.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.fenledex.vpn.R
import com.fenledex.vpn.dao.ServerInfo
import com.fenledex.vpn.utils.LanguageUtils
import java.io.IOException
import java.util.Locale

/**
 * The node list of ChooseActivity: a group per ServerInfo, its childrenNode as children. Each row
 * shows the group's flag, the node's name in the app's language, its VIP mark and its delay.
 */
class PeersListAdapter(private val context: Context, private var peers: List<ServerInfo>) :
    BaseExpandableListAdapter() {

    fun setNewData(peers: List<ServerInfo>) {
        this.peers = peers
    }

    override fun getGroupCount(): Int = peers.size

    override fun getChildrenCount(groupPosition: Int): Int = peers[groupPosition].childrenNode.size

    override fun getGroup(groupPosition: Int): Any = peers[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any =
        peers[groupPosition].childrenNode[childPosition]

    /**
     * Ids are plain positions, so child ids repeat across groups, which matches hasStableIds
     * returning false.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val group = peers[groupPosition]
        return bind(convertView, parent, group.enSimpleName, group.nodeNames, group.isVip, group.delay, 40)
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup
    ): View {
        val group = peers[groupPosition]
        val child = group.childrenNode[childPosition]
        return bind(convertView, parent, group.enSimpleName, child.nodeNames, child.isVip, child.delay, 72)
    }

    private fun bind(
        convertView: View?, parent: ViewGroup, flag: String?, names: ServerInfo.NodeNamesBean?,
        isVip: Int, delay: Int, indentDp: Int
    ): View {
        // A recycled row is reused as is. Every field is set on each bind, so nothing from the
        // row's previous node remains.
        val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_peers_list, parent, false)
        // The indent is converted from dp to pixels. At density 3.0, groups get 40 → 120 px and
        // children 72 → 216 px. The top and bottom padding become 0, and the right padding is
        // kept.
        row.setPadding((indentDp * context.resources.displayMetrics.density).toInt(), 0, row.paddingRight, 0)
        row.findViewById<ImageView>(R.id.iv_flag).setImageBitmap(flagBitmap(flag))
        row.findViewById<TextView>(R.id.tv_name).text = localName(names)
        row.findViewById<TextView>(R.id.tv_vip).visibility = if (isVip == 1) View.VISIBLE else View.GONE
        // 10001 and 10000 are the unmeasured and unreachable markers of ServerInfo.delay; any
        // other value is shown as milliseconds, e.g. 85 formats string_delay_ms with 85.
        row.findViewById<TextView>(R.id.tv_delay).text = when (delay) {
            10001 -> context.getString(R.string.string_delay_unknown)
            10000 -> context.getString(R.string.string_delay_timeout)
            else -> context.getString(R.string.string_delay_ms, delay)
        }
        return row
    }

    private fun flagBitmap(code: String?) = try {
        context.assets.open("flags/${code?.lowercase(Locale.ROOT)}@3x.png").use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) {
        null
    }

    /** The name for the app's language, else the English one (as ChooseActivity stores it). */
    private fun localName(names: ServerInfo.NodeNamesBean?): String {
        if (names == null) return ""
        // The saved app locale's language picks the NodeNamesBean field; any language not listed
        // uses en.
        val local = when (LanguageUtils.getSetLocale(context).language) {
            Locale.CHINESE.language -> names.cn
            Locale.FRENCH.language -> names.fr
            LanguageUtils.SPANISH.language -> names.es
            LanguageUtils.PT.language -> names.pt
            LanguageUtils.AR.language -> names.sa
            LanguageUtils.FA.language -> names.ir
            LanguageUtils.IN.language -> names.id
            LanguageUtils.HI.language -> names.`in`
            else -> names.en
        }
        // An unset local name falls back to en, and then to an empty string.
        return local ?: names.en ?: ""
    }
}
