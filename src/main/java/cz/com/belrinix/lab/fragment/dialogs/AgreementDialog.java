/*
 * Asks the user to accept an agreement in a modal dialog whose message contains a tappable word
 * that opens AgreementActivity. onCreate makes the dialog non-cancelable, so back presses and
 * outside taps can't dismiss it; the exits are the positive button, which records acceptance
 * through Utils, and the negative one, which finishes the host activity. onCreateDialog keeps the
 * AlertDialog in a field so onShow can reach its message view.
 */
package cz.com.belrinix.lab.fragment.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.activity.AgreementActivity;
import cz.com.belrinix.lab.fragment.BaseDialogFragment;
import cz.com.belrinix.lab.util.Utils;

public class AgreementDialog extends BaseDialogFragment implements DialogInterface.OnShowListener
{
  private AlertDialog mAlertDialog;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setCancelable(false);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final String link_word = getString(R.string.agreement_dialog_message_link_word);
    final String message = getString(R.string.agreement_dialog_message);

    Spannable mesage_span = Spannable.Factory.getInstance().newSpannable(message);
    // The span covers the first occurrence of the link word in the message; for a five-letter link
    // word found at index 20 it spans 20 to 25, end exclusive.
    final int link_start = message.indexOf(link_word);
    ClickableSpan link_span = new ClickableSpan()
    {
      @Override
      public void onClick(View view)
      {
        AgreementActivity.startActivity(getActivity());
      }
    };
    mesage_span.setSpan(link_span, link_start, link_start + link_word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    mAlertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
        .setMessage(mesage_span)
        .setPositiveButton(R.string.agreement_dialog_yes, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            Utils.setAgreementAccepted(getActivity(), true);
          }
        })
        .setNegativeButton(R.string.agreement_dialog_no, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            getActivity().finish();
          }
        })
        .create();
    mAlertDialog.setOnShowListener(this);

    return mAlertDialog;
  }

  @Override
  public void onShow(DialogInterface dialogInterface)
  {
    //It is needed for link to work.
    TextView dialogMessage = (TextView) mAlertDialog.findViewById(android.R.id.message);
    // The message view is looked up here rather than in onCreateDialog because the dialog builds
    // its views when it is shown.
    dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
