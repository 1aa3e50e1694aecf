/*
 * Holds the data for one chart: its title, axis title and a map from integer keys to double
 * values, all set once in the constructor and read back through getters.
 */
package com.soldarix.bluelogg.filesmanager.tabpages;

import java.util.Map;

public class ChartData {

	private final String mChartTitle;

	private final String mAxisTitle;

	private final Map<Integer, Double> mValuesMap;

	public ChartData(String chartTitle, String axisTitle, Map<Integer, Double> variables) {
		mChartTitle = chartTitle;
		mAxisTitle = axisTitle;
		mValuesMap = variables;
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public String getAxisTitle() {
		return mAxisTitle;
	}

	public Map<Integer, Double> getValues() {
		return mValuesMap;
	}
}
