/*
 * Asks the service's account-check endpoint whether the given account name is valid, sending it
 * together with the device hash from ClientSettings. doInBackground turns the reply into a
 * Boolean, and onPostExecute passes that value to the listener given to the constructor.
 */
package com.obnomex.p4p;

public class AccountCheckTask extends CompatAsyncTask<Void, Void, Boolean> {

	public interface ResultListener
	{
		public void onResult(boolean result);
	}

	private ResultListener listener;

	private String accountName;
	
	public AccountCheckTask(String accountName, ResultListener listener)
	{
		this.listener = listener;
		this.accountName = accountName;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		PrintAboApi.ApiResult<PrintAboApi.SimpleStatus> response =
			PrintAboApi.fetchSimpleStatus(
				App.getInstance().getAppState().getServiceConfig().getAccountCheckEndpoint(),
				accountName,
				ClientSettings.getInstance().getDeviceHash() );
		
		// Both flags must hold: the transport-level success and the success flag in the server's
		// own reply; if either is false the account counts as not confirmed.
		if (!response.success || !response.value.success)
			return false;
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		listener.onResult(result);
	}
	
}
