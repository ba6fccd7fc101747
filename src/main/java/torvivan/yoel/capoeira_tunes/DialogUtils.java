package torvivan.yoel.capoeira_tunes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Static helpers for the app's dialogs. An Executer fragment runs work in the background and lets
 * an activity wait for it to finish.
 */
public class DialogUtils {

	/**
	 * Prompt the user for text
	 * 
	 * @param activity
	 *            the context in which the dialog will open
	 * @param title
	 *            the title of the text entry dialog
	 * @param defaultString
	 *            the string that will be initially displayed in the text entry
	 * @param listener
	 *            the listener that will receive the text entered by the user
	 */
	public static void promptForText(final Activity activity, String title,
			String defaultString, final OnTextEnteredListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(title);

		// Setup the input
		final EditText promptView = new EditText(activity);
		promptView.setText(defaultString);
		promptView.requestFocus();
		alert.setView(promptView);

		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The listener gets the raw, untrimmed text, and only on OK. Cancel calls
						// nothing.
						listener.onTextEntered(promptView.getText().toString());
					}
				});

		// Setup the cancel button
		alert.setNegativeButton(android.R.string.cancel, null);

		Dialog res = alert.create();
		// The keyboard is shown while the dialog is open. When the dialog closes, the activity
		// window is set to hide it.
		res.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		res.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			}
		});

		res.show();
	}

	/**
	 * The listener for {@link #promptForText(Activity, String, String, OnTextEnteredListener)} 
	 */
	public interface OnTextEnteredListener {
		/**
		 * Handle the text entered by the user
		 * 
		 * @param userInput
		 *            the text entered by the user
		 */
		void onTextEntered(String userInput);
	}
	
	/**
	 * Confirm with the user the finishing of an activity, and discard changes if confirmed
	 * @param activity the activity to finish
	 * @param titleResId the resource id of the confirmation dialog's title
	 * @param messageResId the resource id of the dialog's message
	 */
	public static void confirmActivityFinish(final Activity activity, int titleResId, int messageResId) {
		confirm(activity, titleResId, messageResId, new OnConfirmedListener() {
			@Override
			public void onConfirmed() {
				// Confirmed - just finish the activity
				Toast.makeText(activity, R.string.changes_discarded, Toast.LENGTH_SHORT).show();
				activity.finish();
			}
			
			@Override
			public void onDecline() {
				// Do nothing
			}
		});
	}
	
	/**
	 * The listener for the confirmation dialog
	 * 
	 * @see DialogUtils#confirm(Context, int, int, OnConfirmedListener)
	 */
	public interface OnConfirmedListener {
		/**
		 * Handle the confirmation of a dialog
		 */
		void onConfirmed();
		
		/**
		 * Handle the decline of a dialog
		 */
		void onDecline();
	}
	
	/**
	 * Show a confirmation dialog, and pass the result to the listener
	 * 
	 * @param context the context for displaying the dialog
	 * @param titleResId the title of the dialog
	 * @param messageResId the message of the dialog 
	 * @param listener the listener for receiving the result
	 */
	public static void confirm(Context context, int titleResId, int messageResId, final OnConfirmedListener listener) {
		// The listener is called only for the Yes and No buttons. Closing the dialog any other
		// way, such as with back, calls neither.
		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(titleResId)
		.setMessage(messageResId)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				listener.onConfirmed();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				listener.onDecline();
			}
		})
		.show();
	}
	
	/**
	 * Display an error dialog with "Ok" button 
	 * @param context the context for displaying the dialog
	 * @param messageResId message of the dialog
	 */
	public static void error(Context context, int messageResId) {
		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.error)
		.setMessage(messageResId)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	/**
	 * Execute instances of {@link Task} in a fragment which continues execution despite configuration change
	 */
	public static class Executer extends Fragment {
		public interface Task {
			void execute();
		}
		
		private boolean mIsFinished;
		private Object mFinishLock = new Object();

		public static Executer newInstance(FragmentActivity activity) {
			Executer res = new Executer();
			
			res.mIsFinished = false;
			
			// Retaining the instance keeps mIsFinished and the lock across configuration changes
			// while the task runs.
			res.setRetainInstance(true);
			
			// Attach to the activity
	    	FragmentTransaction tr = activity.getSupportFragmentManager().beginTransaction();
	    	tr.add(res, "EXECUTER");
	    	tr.commitAllowingStateLoss();
	    	// Pending transactions run now, so the fragment is attached and getActivity works once
	    	// this returns.
	    	activity.getSupportFragmentManager().executePendingTransactions();
			
			return res;
		}
		
		public void execute(final Task task) {
			AsyncTask<Void, Void, Void> worker = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					task.execute();
					
					// The flag is set under the lock before notify. The waiter checks it under the
					// same lock, so a finish that comes before the wait is not missed.
					synchronized (mFinishLock) {
						// Notify the execution has ended
						mIsFinished = true;
						mFinishLock.notify();
					}
					
					return null;
				}
			};
			worker.execute();
		}
		
		public boolean isFinished() {
			return mIsFinished;
		}
		
		public void waitUntilFinished(int dialogTitleResId, int dialogMessageResId, final OnFinishedListener listener) {
			// If the task has already finished, the listener runs at once and no dialog is shown.
			if (mIsFinished) {
				if (listener != null) {
					listener.onFinished();
				}
			} else {
				// Create and show the progress dialog
				DialogFragment dialog = ProgressDialogFragment.newInstance(getActivity().getResources().getString(
						dialogTitleResId), getActivity().getResources().getString(
								dialogMessageResId));
				// The dialog can't be cancelled, so it stays up until the task finishes.
				dialog.setCancelable(false);
				dialog.show(getActivity().getSupportFragmentManager(), "WaitProgressDialogFragment");
				
				// Wait for the task to finish
				AsyncTask<Void, Void, Void> waiter = new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPostExecute(Void result) {
						// Dismiss the dialog
						DialogFragment dialog = (DialogFragment)Executer.this.getActivity().getSupportFragmentManager().findFragmentByTag("WaitProgressDialogFragment");
						dialog.dismiss();
						
						if (listener != null) {
							listener.onFinished();
						}
					}
				
					@Override
					protected Void doInBackground(Void... params) {
						synchronized (mFinishLock) {
							// Waits in a loop on the flag, so an early wake-up or an ignored
							// interrupt just waits again.
							while (!mIsFinished) {
								try {
									mFinishLock.wait();
								} catch (InterruptedException e) {
									// Ignore
								}
							}
							
							return null;
						}
					}
				};
				
				waiter.execute();
			}
		}
		
		public static class ProgressDialogFragment extends DialogFragment {
			private static final String KEY_TITLE = "title";
			private static final String KEY_MESSAGE = "message";

			public static DialogFragment newInstance(String title, String message) {
				ProgressDialogFragment res = new ProgressDialogFragment();
				
		        Bundle args = new Bundle();
		        args.putString(KEY_TITLE, title);
		        args.putString(KEY_MESSAGE, message);
		        res.setArguments(args);

		        return res;
		    }
			
			@Override
		    public void show(FragmentManager manager, String tag) {
		    	FragmentTransaction ft = manager.beginTransaction();
		    	ft.add(this, tag);
		    	ft.commitAllowingStateLoss();
		    }
		
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				ProgressDialog res = new ProgressDialog(getActivity());
				
				// Title and message come from the arguments, which survive when the fragment is
				// recreated.
				res.setTitle(getArguments().getString(KEY_TITLE));
				res.setMessage(getArguments().getString(KEY_MESSAGE));
				res.setIndeterminate(true);
				
				return res;
			}
		}
		
		public interface OnFinishedListener {
			void onFinished();
		}
	}
}
