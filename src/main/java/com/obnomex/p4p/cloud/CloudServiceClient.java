/*
 * Implements the bookmark manager operations by forwarding each call to an ICloudBookmarksService
 * reached through an Android bound-service connection. When the connection comes up, the callback
 * stores the proxy in service and calls notifyUpdated; disconnection clears it. Until then,
 * queries return 0 or false and updates are dropped, and a RemoteException is printed and answered
 * the same way. setBookmark, setAvBookmark, unsetAvBookmark and unsetBookmark call notifyUpdated
 * after their remote call returns.
 */
package com.obnomex.p4p.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.App;

import java.util.Date;

public class CloudServiceClient extends CloudBookmarkManager{

	ServiceConnection connection = new ServiceConnection() {

			public void onServiceConnected(ComponentName paramComponentName, IBinder service) {
				 // asInterface wraps the raw binder in the AIDL proxy. notifyUpdated lets
				 // listeners refresh once bookmarks are reachable.
				 CloudServiceClient.this.service = ICloudBookmarksService.Stub.asInterface(service);
				 notifyUpdated();	
			}

			public void onServiceDisconnected(ComponentName paramComponentName) {
				CloudServiceClient.this.service = null;
			}  
	};
	
	ICloudBookmarksService service;
	
	@Override 
	public void sync(){
		if(service==null)return;
		try {
			service.syncBookmarks();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}

	
	@Override 
	public void release(){
		try{
			// Syncing runs before unbinding. service is cleared afterwards whatever happens, since
			// the catch takes any Throwable.
			service.syncBookmarks();
			App.getInstance().unbindService(connection);
		}catch(Throwable t){
			t.printStackTrace();
		}
		service=null;
	}

	@Override
	public void setBookmark(int issueId,int pageNo,Date ts,int progressLoc) {
		if (service == null)
			return;
		try {
			// Only RemoteException is caught, so a null ts throws NullPointerException out of this
			// method.
			service.setBookmarkTime(issueId, pageNo, ts.getTime(),progressLoc);
			notifyUpdated();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	

	@Override
	public void setLastReadPage(int issueId, int pageNo) {
		if(service==null)return;
		try {
			service.removeBookmark(issueId, pageNo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getLastReadPage(int issueId){
		if(service==null)return 0;
		try {
			// A service error or a missing connection both yield 0.
			return service.getBookmarkCount(issueId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	@Override
	public boolean hasAvBookmark(int issueId, int pageNo, String avuid){
		if(service==null)return false;
		try{
			return service.containsBookmark(issueId, pageNo, avuid);
		}catch(RemoteException t){
			t.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void setAvBookmark(int issueId, int pageNo, String avuid){
		if(service==null)return;
		try{
			service.addBookmark(issueId, pageNo, avuid);
			notifyUpdated();
		}catch(RemoteException t){
			t.printStackTrace();
		}
	}
	
	
	@Override
	public void unsetAvBookmark(int issueId, int pageNo,String avuid){
		if(service==null)return;
		try{
			service.updateBookmark(issueId, pageNo, avuid);
			notifyUpdated();
		}catch(RemoteException t){
			t.printStackTrace();
		}
	}
	
	@Override
	public void unsetBookmark(int issueId, int pageNo){
		if(service==null)return;
		try{
			service.clearBookmarks(issueId, pageNo);
			notifyUpdated();
		}catch(RemoteException t){
			t.printStackTrace();
		}
		
	}

	@Override
	public boolean hasBookmark(int issueId,int pageNo) {
		if(service == null )return false; //wenn der service nicht aktiv ist, kann keiner angezeigt werden.
		try {
			return service.isBookmarked(issueId,pageNo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean deleteBookmark(CloudBookmark ci) {
		if(service==null)return false;
		try {
			// The bookmark travels to the service as a JSON string, and the reply goes to
			// ci.writeContent, whose result is returned.
			String json = ci.toJson().toString();
			return ci.writeContent(service.getBookmarkValue(json));
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
		return false;
	}
}
