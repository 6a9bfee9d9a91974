// Stand-in for IronSource's AdInfo (com.ironsource.mediationsdk.adunit.adapter.utility): the ad that
// an event is about; the stand-in's ads carry nothing more.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
