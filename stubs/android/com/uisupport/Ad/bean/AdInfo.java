/* Stand-in for the ad service (not rebuilt). */
package com.uisupport.Ad.bean;

public class AdInfo {
	public String adid;
}
