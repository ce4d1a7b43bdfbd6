/*
 * Holds a list of full Facebook analytics entries in its data field.
 */
package it.renvetia.abshare.models

class FacebookFullAnalyticsWrapper(var data: ArrayList<FacebookFullAnalytics>)
