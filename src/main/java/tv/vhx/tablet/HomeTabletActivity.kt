package tv.vhx.tablet

import tv.vhx.home.HomeActivity

/** The tablet home: the phone home, whose screens lay out for tablets through Device.type. */
class HomeTabletActivity : HomeActivity()
