/*
 * Asks the unregister endpoint to release this device for an account, sending the device hash from
 * ClientSettings. On success it clears the stored user id and lets App re-evaluate the server
 * status. onPostExecute tells the listener whether unregistering finished for the same app, and
 * updates App's id when the server reports a different one.
 */
package com.obnomex.p4p;

public class UnregisterTask extends CompatAsyncTask<Void, Void, PrintAboApi.SessionInfo> {

	public interface DoneListener
	{
		public void onDone(boolean unregistered);
	}

	private DoneListener listener;

	private String accountName;
	
	public UnregisterTask(String accountName, DoneListener listener)
	{
		this.listener = listener;
		this.accountName = accountName;
	}

	@Override
	protected PrintAboApi.SessionInfo doInBackground(Void... params)
	{
		PrintAboApi.ApiResult<PrintAboApi.UdidStatus> response =
			PrintAboApi.fetchUdidStatus(
				App.getInstance().getAppState().getServiceConfig().getUnregisterEndpoint(),
				accountName,
				ClientSettings.getInstance().getDeviceHash() );
		
		// On failure it returns null, which onPostExecute reports as not unregistered, and the
		// stored user id stays unchanged.
		if (!response.success || !response.value.success)
			return null;
		
		ClientSettings.getInstance().setUserId(null);

		return App.getInstance().handleServerStatus(false);
	}
	
	@Override
	protected void onPostExecute(PrintAboApi.SessionInfo result)
	{
		if (result == null)
		{
			listener.onDone(false);
			return;
		}
		
		// A session for a different app still counts as not unregistered, but App switches to the
		// reported app id.
		if (!result.isSameApp)
		{
			listener.onDone(false);
			App.getInstance().setAppId(result.appId);
			return;
		}
		listener.onDone(true);
	}
	
}
