package com.brinetec.key733dce53.model;

import android.app.Application;

/**
 * Process-wide application state: the configuration in use, its state machine, the update service,
 * the remote information, and the items handed from one screen to the next.
 */
public class GlobalState extends Application {
	/**
	 * Every field is null until it is set, so each getter can return null.
	 */
	private Configuration configuration = null;
	private StateMachine stateMachine = null;
	private RemoteInfo remoteInfo = null;
	private UpdateService updateInfo = null;
	/**
	 * A single slot: each browse into a screen overwrites it, with null too.
	 */
	private DataSourceMng.DataSourceItem dataSourceItem = null;
	private DataSourceMng.DataSourceItem pushNewsDataSourceItem = null;
	private RSSStream.Item streamItem = null;

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public StateMachine getStateMachine() {
		return stateMachine;
	}

	public void setStateMachine(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}

	public RemoteInfo getRemoteInfo() {
		return remoteInfo;
	}

	public void setRemoteInfo(RemoteInfo remoteInfo) {
		this.remoteInfo = remoteInfo;
	}

	public UpdateService getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(UpdateService updateInfo) {
		this.updateInfo = updateInfo;
	}

	/**
	 * The item of the control or list row that browsed last; the screen it opens reads it here.
	 */
	public DataSourceMng.DataSourceItem getDataSourceItem() {
		return dataSourceItem;
	}

	public void setDataSourceItem(DataSourceMng.DataSourceItem dataSourceItem) {
		this.dataSourceItem = dataSourceItem;
	}

	/**
	 * Kept apart from the browsed item; setDataSourceItem never touches it.
	 */
	public DataSourceMng.DataSourceItem getPushNewsDataSourceItem() {
		return pushNewsDataSourceItem;
	}

	public void setPushNewsDataSourceItem(DataSourceMng.DataSourceItem pushNewsDataSourceItem) {
		this.pushNewsDataSourceItem = pushNewsDataSourceItem;
	}

	/**
	 * The RSS item tapped in a feed list, shown by the item page.
	 */
	public RSSStream.Item getStreamItem() {
		return streamItem;
	}

	/**
	 * A single slot: the last item tapped replaces the one before.
	 */
	public void setStreamItem(RSSStream.Item streamItem) {
		this.streamItem = streamItem;
	}
}
