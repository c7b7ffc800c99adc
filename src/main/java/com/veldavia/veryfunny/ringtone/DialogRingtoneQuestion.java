/*
 * Dialog that unlocks a ringtone after the user solves a random addition. When the dialog is
 * built, generateQuestion stores the expected sum. submitAnswer compares the typed number with it
 * and sends one UNLOCK_ITEM_INTENT broadcast with two flags: isApproved, for which button was
 * used, and isCorrect, for whether the sum matched. The answerSent flag lets onDestroy report a
 * refusal when the dialog closes in any other way.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bluesky.veryfunny.ringtone.R;

import java.util.Random;

public class DialogRingtoneQuestion extends AppCompatActivity {

    private boolean answeredOk = false;
    /**
     * Set by submitAnswer, and checked in onDestroy to decide whether a refusal still has to be
     * broadcast.
     */
    private boolean answerSent = false;
    protected TextView messageText;
    protected TextView questionText;
    /**
     * Holds the sum of the current question and is reset each time generateQuestion runs.
     */
    private int expectedAnswer = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        //Remove title bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_question);
        setFinishOnTouchOutside(true);

        findViewById(R.id.btn_no).setOnClickListener(new AnswerClickListener());
        findViewById(R.id.answer_btn).setOnClickListener(new AnswerClickListener());

        messageText = findViewById(R.id.txtMessageDialog);
        messageText.setText(getMessageResId());
        //Question text
        questionText = findViewById(R.id.question_txt);
        questionText.setText(generateQuestion());
    }

    protected int getMessageResId() {

        return R.string.msg_popup_unlock_ringtone;
    }

    /**
     * Both operands fall in 0 to 49, so the sum ranges from 0 to 98. For example, 12 and 30 give
     * the text "12 + 30 = " and store 42.
     */
    private String generateQuestion() {

        Random random = new Random();
        int firstOperand = random.nextInt(50);
        int secondOperand = random.nextInt(50);
        int questionResult = firstOperand + secondOperand;

        expectedAnswer = questionResult;// for check later

        RingtoneUtils.logMessage("questionResult = " + questionResult);

        return String.valueOf(firstOperand).concat(" + ").concat(String.valueOf(secondOperand)).concat(" = ");
    }

    /**
     * A parse failure (empty, non-numeric or out-of-range input) is logged and leaves correct
     * false, so a broadcast is still sent.
     */
    protected void submitAnswer(Boolean isApproved)
    {
        boolean correct =false;
        try {
            EditText answer = findViewById(R.id.answer);
            String inputAnswer = answer.getText().toString();
            correct = (expectedAnswer ==Integer.parseInt(inputAnswer));

        }catch (Exception e)
        {
            RingtoneUtils.logError(e);
        }

        Intent intent = new Intent("UNLOCK_ITEM_INTENT");
        intent.putExtra("SendFrom", DialogRingtoneQuestion.class.getSimpleName());
        intent.putExtra("isApproved", isApproved);
        intent.putExtra("isCorrect", correct);
        // The broadcast goes out through the application context, so it does not depend on this
        // activity surviving finish.
        this.getApplicationContext().sendBroadcast(intent) ;
        answerSent = true;
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back reports a refusal first. Because answerSent is then true, onDestroy does not
        // broadcast a second time.
        submitAnswer(false);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus to the answer field each time the dialog resumes.
        if(findViewById(R.id.answer)!=null){
            findViewById(R.id.answer).requestFocus();
        }
    }

    private class AnswerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Only the answer button counts as approval. The no button sends isApproved false but
            // still carries the correctness check.
            answeredOk = (view.getId() == R.id.answer_btn);
            submitAnswer(answeredOk);
        }
    }

    @Override
    protected void onDestroy() {

        // Closing without an answer sent, e.g. by touching outside, still reports a refusal; a
        // rotation does not.
        if (!answerSent && !isChangingConfigurations()) {
            submitAnswer(false);
        }
        super.onDestroy();
    }
}
