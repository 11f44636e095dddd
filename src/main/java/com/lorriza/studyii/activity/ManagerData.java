/*
 * Holds one manager's name, numeric ID and two keys, all set once through the constructor.
 */
package com.lorriza.studyii.activity;

class ManagerData {
	public ManagerData(String managerName, int managerID, String managerKey, String workerKey) {
		this.managerName = managerName;
		this.managerID = managerID;
		this.managerKey = managerKey;
		this.workerKey = workerKey;
	}
	public String managerName;
	public int managerID;
	public String managerKey;
	public String workerKey;
}
