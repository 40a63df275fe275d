package com.fenledex.vpn.dao

/**
 * A node group from the server's node list (app/v2/vpsNode/list), parsed by fastjson. A group with
 * no children is itself a node to connect to.
 */
class ServerInfo {
    var id: String? = null
    var serverId: String? = null
    var nodeIp: String = ""
    var link: String? = null
    var wgLink: String? = null
    var enNodeName: String? = null
    var cnNodeName: String? = null
    /** Country code, lowercase in the flag asset names (flags/<code>@3x.png). */
    var enSimpleName: String? = null
    @get:JvmName("getIsVip") @set:JvmName("setIsVip")
    var isVip: Int = 0
    /** Ping in ms: 10001 until measured, 10000 when unreachable. */
    var delay: Int = 10001
    var nodeNames: NodeNamesBean? = null
    var childrenNode: MutableList<ChildrenNodeBean> = ArrayList()

    class ChildrenNodeBean {
        var id: String? = null
        var serverId: String? = null
        var nodeIp: String = ""
        var link: String? = null
        var wgLink: String? = null
        @get:JvmName("getIsVip") @set:JvmName("setIsVip")
        var isVip: Int = 0
        var delay: Int = 10001
        var nodeNames: NodeNamesBean? = null
    }

    /** A node's name in each of the app's languages. */
    class NodeNamesBean {
        var en: String? = null
        var cn: String? = null
        var fr: String? = null
        var es: String? = null
        var pt: String? = null
        var sa: String? = null
        var ir: String? = null
        var id: String? = null
        var `in`: String? = null
    }
}
