/*
 * Shows a reminder dialog for a Program passed under "key_program" in the launch intent, or in a
 * later intent delivered to the running activity. The activity passes itself to ReminderFragment
 * as the dismiss listener. Play, Cancel or a back-key cancel each log a SubscribeDown event built
 * from the program's bundle id, channel name and start time, then call onDismiss, which finishes
 * the activity. Play also starts PlayerActivity with the program before closing.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.analytics.events.SubscribeDown;
import com.ralsadex.tv.tclchannel.analytics.events.SubscribeDownAction;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;

import app.ui.support.CommonUtils;

import timber.log.Timber;

import com.google.gson.Gson;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class ReminderActivity extends FragmentActivity implements DialogInterface.OnDismissListener {

   private Program program;

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      final Intent intent = getIntent();
      // getParcelableExtra gives null when the extra is absent, and then no dialog is shown and
      // the activity closes at once.
      program = intent.getParcelableExtra("key_program");
      if (program != null) {
         showDialog(program);
      } else {
         Timber.e("reminder, data are null.");
         finish();
      }
   }

   @Override public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Unlike onCreate, a missing program here only logs and leaves the activity running.
      program = intent != null ? intent.getParcelableExtra("key_program") : null;
      if (program != null) {
         showDialog(program);
      } else {
         Timber.e("reminder, data are null.");
      }
   }

   /**
    * Every path out of ReminderFragment calls this listener, so closing the dialog always closes
    * the reminder screen too.
    */
   @Override public void onDismiss(DialogInterface dialog) {
      finish();
   }

   /**
    * This {@link DialogFragment} is used by the reminder activity to show
    * a dialog telling that the reminded program has started.
    */
   public static final class ReminderFragment extends DialogFragment {

      /**
       * Non-null only when the fragment was built by showDialog; both fields stay null after the
       * no-argument constructor.
       */
      private final Program program;
      private final DialogInterface.OnDismissListener dismiss;

      public ReminderFragment(final Program program, final DialogInterface.OnDismissListener dismiss) {
         super();
         Intrinsics.checkNotNullParameter(program, "program");
         Intrinsics.checkNotNullParameter(dismiss, "dismiss");
         this.program = program;
         this.dismiss = dismiss;
      }

      /**
       * The system rebuilds a shown dialog with this constructor. The activity shows the
       * program's dialog again from its intent, so the rebuilt one closes itself in onCreate.
       */
      public ReminderFragment() {
         super();
         this.program = null;
         this.dismiss = null;
      }

      /**
       * A null program marks a rebuilt fragment with nothing to show. dismissAllowingStateLoss
       * closes it without throwing if the host's state is already saved.
       */
      @Override public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         if (program == null) {
            dismissAllowingStateLoss();
         }
      }

      /**
       * Called when the dialog is cancelled rather than closed with a button, for example by the
       * back key, since showDialog makes it cancelable. It is logged as an exit.
       */
      @Override public void onCancel(DialogInterface dialog) {
         Intrinsics.checkNotNullParameter(dialog, "dialog");
         Timber.i("on cancel " + (program != null ? program.toShortString() : null));
         // Null fields become "" so the event and its id are always built from non-null strings.
         Program p = program;
         if (p != null) {
            String bundleId = p.getBundleId();
            if (bundleId == null) {
               bundleId = "";
            }
            String chlName = p.getChannelName();
            if (chlName == null) {
               chlName = "";
            }
            String startTime = p.getStart();
            if (startTime == null) {
               startTime = "";
            }
            // The subscribe id depends only on bundle id and start time, so both buttons and this
            // cancel path report the same id for one program.
            String subId = ProgramGuideUtil.createSubscribeEventId(bundleId, startTime);
            IdeoApp.Companion.LogFireHoseEvent(
                  new SubscribeDown(bundleId, chlName, subId, startTime, SubscribeDownAction.exit));
         }
         dismiss.onDismiss(dialog);
      }

      @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
         AlertDialog.Builder aBuilder = new AlertDialog.Builder(getContext(), R.style.BaseDialogThemeNoTitle);
         aBuilder.setMessage(getString(R.string.reminder_dialog_program_started, program.getTitle()));
         // This listener only logs; the activity is closed by the button handlers and onCancel
         // calling the dismiss listener.
         aBuilder.setOnDismissListener(dialog -> Timber.i("ondismiss... "));

         // The values are read once, when the dialog is built, and held in ObjectRef boxes so that
         // both button lambdas share the same strings.
         ObjectRef<String> bundleId = new ObjectRef<>();
         String programBundleId = program.getBundleId();
         bundleId.element = programBundleId == null ? "" : programBundleId;
         ObjectRef<String> chlName = new ObjectRef<>();
         String programChannelName = program.getChannelName();
         chlName.element = programChannelName == null ? "" : programChannelName;
         ObjectRef<String> startTime = new ObjectRef<>();
         String programStart = program.getStart();
         startTime.element = programStart != null ? programStart : "";
         ObjectRef<String> subId = new ObjectRef<>();
         subId.element = ProgramGuideUtil.createSubscribeEventId(bundleId.element, startTime.element);

         aBuilder.setPositiveButton(R.string.reminder_dialog_btn_play, (dialog, which) -> {
            Intrinsics.checkNotNullParameter(this, "this$0");
            Intrinsics.checkNotNullParameter(bundleId, "$bundleId");
            Intrinsics.checkNotNullParameter(chlName, "$chlName");
            Intrinsics.checkNotNullParameter(subId, "$subId");
            Intrinsics.checkNotNullParameter(startTime, "$startTime");
            final Intent intent = new Intent(requireContext(), PlayerActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing PlayerActivity in the
            // task are closed when it is launched.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Timber.e(CommonUtils.logAndBuild(Timber.Forest, "Reminder",
                  "before open PlayerActivity,").append(new Gson().toJson(program)).toString());
            // The same program parcel is forwarded under the same "key_program" key this activity
            // reads. The other extras are fixed values for PlayerActivity.
            intent.putExtra("key_program", program);
            intent.putExtra("Key_drm", program.getDrm());
            intent.putExtra("key_program_indexinfo", "-4:-4:-4");
            intent.putExtra("key_playing_type", 1);
            intent.putExtra("key_switch", "1");
            intent.putExtra("key_remainder_dlg", 1);
            startActivity(intent);

            // The play event is logged after startActivity, so it is sent whether or not the
            // player screen opens.
            IdeoApp.Companion.LogFireHoseEvent(
                     new SubscribeDown(bundleId.element, chlName.element, subId.element, startTime.element,
                           SubscribeDownAction.play));
            // Finishes the reminder activity; PlayerActivity, already started, stays open.
            dismiss.onDismiss(dialog);
         });
         // Cancel logs the same exit event as onCancel and then closes the activity.
         aBuilder.setNegativeButton(R.string.content_exit_cancel, (dialog, which) -> {
            Intrinsics.checkNotNullParameter(bundleId, "$bundleId");
            Intrinsics.checkNotNullParameter(chlName, "$chlName");
            Intrinsics.checkNotNullParameter(subId, "$subId");
            Intrinsics.checkNotNullParameter(startTime, "$startTime");
            Intrinsics.checkNotNullParameter(this, "this$0");

            IdeoApp.Companion.LogFireHoseEvent(
                  new SubscribeDown(bundleId.element, chlName.element, subId.element, startTime.element,
                        SubscribeDownAction.exit));
            dismiss.onDismiss(dialog);
         });
         return aBuilder.create();
      }
   }

   /**
    * Each call adds a new fragment under the tag "Reminder"; a dialog already shown is not removed
    * here.
    */
   private void showDialog(Program program) {
      DialogFragment dialog = new ReminderFragment(program, this);
      dialog.setCancelable(true);
      FragmentManager fragMan = getSupportFragmentManager();
      FragmentTransaction aTransaction = fragMan.beginTransaction();
      aTransaction.add(dialog, "Reminder");
      // commitNow adds the fragment synchronously, so the dialog is attached before onCreate or
      // onNewIntent returns.
      aTransaction.commitNow();
   }
}
