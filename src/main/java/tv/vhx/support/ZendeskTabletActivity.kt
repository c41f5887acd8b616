package tv.vhx.support

/** The tablet help screen; the same content as on phones. */
class ZendeskTabletActivity : ZendeskActivity()
