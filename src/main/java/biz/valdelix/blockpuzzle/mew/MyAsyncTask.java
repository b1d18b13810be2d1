package biz.valdelix.blockpuzzle.mew;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Map;

/*
 * MyAsyncTaskNoPopUp with a please-wait dialog while it runs; cancelling the dialog cancels the
 * task, so that the caller's onCancelled runs.
 */
public class MyAsyncTask extends MyAsyncTaskNoPopUp {
	private ProgressDialog dialog;

	public MyAsyncTask(Context c) {
		dialog = new ProgressDialog(c);
		dialog.setMessage(c.getString(R.string.please_wait));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				cancel(true);
			}
		});
	}

	@Override
	protected void onPreExecute() {
		dialog.show();
	}

	@Override
	protected void onPostExecute(Map<String, Object> result) {
		dialog.dismiss();
	}
}
