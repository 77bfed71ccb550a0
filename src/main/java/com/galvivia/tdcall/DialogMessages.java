package com.galvivia.tdcall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Builds the app's styled alert dialogs. Every button runs its command through CommandWrapper,
 * which closes the dialog first.
 */
public class DialogMessages {

    private static final CommandWrapper DISMISS = new CommandWrapper(Command.NO_OP);

    /**
     * Create the dialogs with the NO and YES buttons
     *
     * @param ctx      a Context
     * @param cmd_yes  command when YES is selected
     * @param cmd_no   command when NO is selected
     * @param message  message text
     * @param title    title
     * @return the dialog
     */
    public static AlertDialog createYesNoDialog(Context ctx, Command cmd_yes, Command cmd_no, String message, String title) {
        // The title is drawn red at 2.5 times normal size, the message bold.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        CommandWrapper wrapper_no, wrapper_yes;
        // The YES label goes in the negative button slot and runs cmd_yes; NO goes in the positive
        // slot and runs cmd_no.
        wrapper_no = new CommandWrapper(cmd_no);
        wrapper_yes = new CommandWrapper(cmd_yes);

        // Not cancelable, so the back key cannot close it. The user must pick YES or NO, and one
        // of the two commands always runs.
        builder.setCancelable(false);

        Spannable span = new SpannableString(title);
        span.setSpan(new RelativeSizeSpan(2.5f), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = new TextView(ctx);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        tv.setText(span);
        builder.setCustomTitle(tv);

        Spannable span_message = new SpannableString(message);
        span_message.setSpan(new StyleSpan(Typeface.BOLD), 0, span_message.length(), 0);
        builder.setMessage(span_message);
        builder.setInverseBackgroundForced(true);

        // Button texts come from string resources and are drawn white, bold and at twice normal
        // size.
        Spannable span_yes = new SpannableString(ctx.getResources().getString(R.string.yes));
        span_yes.setSpan(new RelativeSizeSpan(2.0f), 0, span_yes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_yes.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span_yes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_yes.setSpan(new StyleSpan(Typeface.BOLD), 0, span_yes.length(), 0);
        builder.setNegativeButton(span_yes, wrapper_yes);

        Spannable span_no = new SpannableString(ctx.getResources().getString(R.string.no));
        span_no.setSpan(new RelativeSizeSpan(2.0f), 0, span_no.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_no.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span_no.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_no.setSpan(new StyleSpan(Typeface.BOLD), 0, span_no.length(), 0);
        builder.setPositiveButton(span_no, wrapper_no);
        return builder.create();
    }

    /**
     * Create the dialog with only the OK button
     *
     * @param ctx      a Context
     * @param message  message text
     * @param title    title
     * @return the dialog
     */
    public static AlertDialog createTextDialog(Context ctx, String message, String title) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
        // Cancelable: the back key closes it without calling the OK listener, which does nothing
        // anyway.
        builder.setCancelable(true);

        Spannable span = new SpannableString(title);
        span.setSpan(new RelativeSizeSpan(2.5f), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = new TextView(ctx);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        tv.setText(span);
        builder.setCustomTitle(tv);

        Spannable span_message = new SpannableString(message);
        span_message.setSpan(new StyleSpan(Typeface.BOLD), 0, span_message.length(), 0);
        builder.setMessage(span_message);
        builder.setInverseBackgroundForced(true);

        Spannable span_ok = new SpannableString(ctx.getResources().getString(R.string.ok));
        span_ok.setSpan(new RelativeSizeSpan(2.0f), 0, span_ok.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_ok.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span_ok.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_ok.setSpan(new StyleSpan(Typeface.BOLD), 0, span_ok.length(), 0);
        // OK only dismisses.
        builder.setPositiveButton(span_ok, DISMISS);
        return builder.create();
    }

    /**
     * Create the dialog with only the OK button. Alternative color scheme compared to #createTextDialog
     *
     * @param ctx      a Context
     * @param message  message text
     * @param title    title
     * @return the dialog
     */
    public static AlertDialog createTextDialog2(Context ctx, String message, String title) {
        // Same layout as createTextDialog, but with a white title and no forced inverse
        // background.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);

        Spannable span = new SpannableString(title);
        span.setSpan(new RelativeSizeSpan(2.5f), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = new TextView(ctx);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        tv.setText(span);
        builder.setCustomTitle(tv);

        Spannable span_message = new SpannableString(message);
        span_message.setSpan(new StyleSpan(Typeface.BOLD), 0, span_message.length(), 0);
        builder.setMessage(span_message);

        Spannable span_ok = new SpannableString(ctx.getResources().getString(R.string.ok));
        span_ok.setSpan(new RelativeSizeSpan(2.0f), 0, span_ok.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_ok.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span_ok.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span_ok.setSpan(new StyleSpan(Typeface.BOLD), 0, span_ok.length(), 0);
        builder.setPositiveButton(span_ok, DISMISS);
        return builder.create();
    }

// ********* Wrapper types *********

    public interface Command {
        public void execute();

        /**
         * Shared command that does nothing.
         */
        static final Command NO_OP = new Command() {
            public void execute() {
            }
        };
    }

    /**
     * Adapts a Command to a dialog click listener. The button id is ignored, so one class serves
     * every button.
     */
    public static class CommandWrapper implements DialogInterface.OnClickListener {
        private Command command;

        /**
         * command must not be null, because onClick calls it without a check.
         */
        public CommandWrapper(Command command) {
            this.command = command;
        }

        public void onClick(DialogInterface dialog, int button) {
            // Dismissing first means the dialog closes even if the command throws.
            dialog.dismiss();
            command.execute();
        }
    }
}
