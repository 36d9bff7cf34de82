/*
 * Shows one group of feedback questions (star ratings for closed questions, text fields for open
 * ones) and sends the answers to the feedback service. `type` picks the group: 1 is the overall
 * assessment, any other value the additional questions. The constructor copies the group from
 * `App.getFeedback()` into working lists, the row listeners write edits into those lists by id and
 * set `changed`, and the save menu item calls `saveData`. That method posts the answers only when
 * they really differ from the stored ones, and a valid reply copies the working lists back into
 * the shared feedback. A broadcast receiver can also show a short banner for private messages or
 * news.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.conferencepef.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsListFragment extends SherlockFragment {

    /**
     * Set by any rating edit or by a text edit that differs from the row's starting answer, and
     * never reset to false here; `saveData` uses it as a cheap gate before the exact comparison.
     */
    boolean changed = false;

    /**
     * Working copies of the chosen group, built from new objects so that edits leave the stored
     * answers unchanged until the server accepts them; a successful send then puts copies of
     * these objects into the stored lists.
     */
    private List<QuestionClosed> closedQuestions = new ArrayList<QuestionClosed>();
    private List<QuestionOpen> openQuestions = new ArrayList<QuestionOpen>();

    View main;
    ViewGroup questionsList;
    LayoutInflater inflater;
    /**
     * 1 selects the overall assessment questions; every other value selects the additional
     * questions, in the constructor, in the row building and in saving.
     */
    int type;

    private LinearLayout noDataLL;
    private TextView noDataText;
    private View noDataImg;
    private ProgressDialog progressDialog;

    /**
     * For the system's rebuild after a rotation or a process restore; it shows the overall
     * assessment, and before the feedback is loaded the pane stays empty.
     */
    public QuestionsListFragment() {
        this(1);
    }

    /**
     * Fills the working lists with fresh copies (id, text, answer) of the stored questions of the
     * group chosen by `t`, once the feedback is loaded.
     */
    public QuestionsListFragment(int t) {
        type = t;
        if(App.getFeedback() == null) {
            return;
        }
        if(type == 1) {
            for(QuestionClosed q : App
                    .getFeedback().getOverallAssessmentClosedQuestions()) {
                closedQuestions.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
            }
            for(QuestionOpen q : App.getFeedback().getOverallAssessmentOpenQuestions()) {
                openQuestions.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
            }
        } else {
            for(QuestionClosed q : App.getFeedback().getAdditionalClosedQuestions()) {
                closedQuestions.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
            }
            for(QuestionOpen q : App.getFeedback().getAdditionalOpenQuestions()) {
                openQuestions.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
            }
        }
    }

    /**
     * Adds the feedback menu, whose save item is handled in `onOptionsItemSelected`.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feedback_menu, menu);
    }

    /**
     * Each new view runs `initGui`, so the rows are rebuilt from the stored answers every time the
     * view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.feedback_questions, container, false);
        initGui();
        return main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before `super.onCreate` so it is in place when the fragment is created;
        // `setHasOptionsMenu(true)` is what makes the framework call `onCreateOptionsMenu`, and
        // the soft keyboard starts hidden even though the rows contain text fields.
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Order matters: `initNoData` must run before `initSessionGui`, because the row builder calls
     * `showNoData` or `hideNoData`, and the `inflater` field must be set before rows are inflated.
     */
    private void initGui() {
        questionsList = (ViewGroup) main
                .findViewById(R.id.feedback_questions_list);
        inflater = LayoutInflater.from(getActivity());
        initNoData();
        if(App.getFeedback() != null)
            initSessionGui();

    }
    private void initNoData() {
        noDataLL = (LinearLayout) main.findViewById(R.id.no_data_ll);
        noDataImg = main.findViewById(R.id.no_data_img);
        noDataText = (TextView) main.findViewById(R.id.no_data_text);
    }

    /**
     * Shows the empty-state block with the given text, and the image only when `showImg` is true.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the list from scratch: it removes the old rows, takes a second fresh copy of the
     * stored group, and adds all closed rows before all open rows. The row listeners look up these
     * local copies, which are never edited, so "starting answer" below means the stored value at
     * build time.
     */
    private void initSessionGui() {
        questionsList.removeAllViews();
        int i = 0;
        final List<QuestionClosed> closed = new ArrayList<QuestionClosed>();
        final List<QuestionOpen> open = new ArrayList<QuestionOpen>();

        if(type == 1) {
            for(QuestionClosed q : App
                    .getFeedback().getOverallAssessmentClosedQuestions()) {
                closed.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
            }
            for(QuestionOpen q : App.getFeedback().getOverallAssessmentOpenQuestions()) {
                open.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
            }
        } else {
            for(QuestionClosed q : App.getFeedback().getAdditionalClosedQuestions()) {
                closed.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
            }
            for(QuestionOpen q : App.getFeedback().getAdditionalOpenQuestions()) {
                open.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
            }
        }
            
        // With no closed and no open questions, only the empty-state text is shown, without the
        // image; otherwise the empty state is hidden.
        if(closed.size() == 0 && open.size() == 0) {
            showNoData(getSherlockActivity().getString(R.string.no_questions), false);
        } else {
            hideNoData();            
        }
        for (final QuestionClosed questionClosed : closed) {

            View view = inflater.inflate(R.layout.feedback_question_closed_row, null);
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.feedback_question_closed_rl);
            TextView text = (TextView) view
                    .findViewById(R.id.feedback_question_closed_text);
            RatingBar rating = (RatingBar) view
                    .findViewById(R.id.feedback_question_closed_ratingbar);
            // Picks the cell shape from the position among the closed rows. With three questions,
            // `i` is 0 (top), 1 (middle) and 2 (bottom); with one question it gets the single
            // cell.
            if(i == 0 && closedQuestions.size() == 1) {
                rl.setBackgroundResource(R.drawable.cell_single);
            } else if(i == 0 && closedQuestions.size() > 1) {
                rl.setBackgroundResource(R.drawable.cell_top);
            } else if (i == closedQuestions.size() - 1) {
                rl.setBackgroundResource(R.drawable.cell_bottom);
            } else {
                rl.setBackgroundResource(R.drawable.cell_middle);
            }
            text.setText(questionClosed.getText());
            // The rating is set before the listener is attached, so filling in the starting value
            // does not count as an edit.
            rating.setRating(questionClosed.getAnswer());
            rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar arg0, float arg1,
                                            boolean arg2) {
                    // `arg1` is the new rating: it is cut to an int (3.5 becomes 3) and written
                    // into every working entry with the same id, and `changed` is set.
                    changed = true;
                    for(int i = 0; i < closedQuestions.size(); i++) {
                        if(closedQuestions.get(i).getId() == questionClosed.getId())
                            closedQuestions.get(i).setAnswer((int)arg1);
                    }
                }
            });
            questionsList.addView(view);
            i++;

        }

        for (final QuestionOpen questionOpen : open) {

            View view = inflater.inflate(R.layout.feedback_question_open_row, null);
            TextView text = (TextView) view
                    .findViewById(R.id.feedback_question_open_text);
            EditText et = (EditText) view
                    .findViewById(R.id.feedback_question_open_et);
            et.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                    // `changed` is set only when the text differs from the starting answer, but
                    // the current text is always written into the working entries with the
                    // matching id.
                    if(!arg0.toString().equals(questionOpen.getAnswer())) {
                        changed = true;
                    }
                    for(int i = 0; i < openQuestions.size(); i++) {
                        if(openQuestions.get(i).getId() == questionOpen.getId())
                            openQuestions.get(i).setAnswer(arg0.toString());
                    }
                }
            });
            text.setText(questionOpen.getText());
            // The watcher is already attached, so this `setText` fires `afterTextChanged` once.
            // The text then equals the starting answer, so `changed` is untouched, but the
            // matching working entry is set to the stored answer.
            et.setText(questionOpen.getAnswer());

            questionsList.addView(view);
            i++;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item does anything; `false` is returned in every case.
        switch (item.getItemId()) {
            case R.id.save:
                saveData();
                break;

            default:
                break;

        }
        return false;
    }

    /**
     * Does nothing unless an edit has set `changed`. It then checks, by matching ids, whether any
     * working answer differs from the stored one, and only then sends the full payload.
     */
    private void saveData() {

        if(changed) {
            // Compare the edited answers with the stored ones; only send when something really differs
            boolean reallyChanged = false;
            // Nested loops pair each working question with the stored question of the same id.
            // Closed answers are compared as ints, open answers with `equals`; a working question
            // whose id is not found among the stored ones is never compared.
            if(type == 1) {
                for(QuestionClosed qc : closedQuestions) {
                    for(QuestionClosed qcapp : App.getFeedback().getOverallAssessmentClosedQuestions()) {
                        if(qc.getId() == qcapp.getId()) {
                            if(qc.getAnswer() != qcapp.getAnswer()) {
                                reallyChanged = true;
                            }
                            System.err.println(qc.getAnswer() + " " + qcapp.getAnswer());
                        }
                    }
                }
                for(QuestionOpen qo : openQuestions) {
                    for(QuestionOpen qoapp : App.getFeedback().getOverallAssessmentOpenQuestions()) {
                        if(qo.getId() == qoapp.getId()) {
                            if(!qo.getAnswer().equals(qoapp.getAnswer())) {
                                reallyChanged = true;
                            }

                            System.err.println(qo.getAnswer() + " " + qoapp.getAnswer());
                        }
                    }
                }
            } else {
                for(QuestionClosed qc : closedQuestions) {
                    for(QuestionClosed qcapp : App.getFeedback().getAdditionalClosedQuestions()) {
                        if(qc.getId() == qcapp.getId()) {
                            if(qc.getAnswer() != qcapp.getAnswer()) {
                                reallyChanged = true;
                            }
                        }
                    }
                }
                for(QuestionOpen qo : openQuestions) {
                    for(QuestionOpen qoapp : App.getFeedback().getAdditionalOpenQuestions()) {
                        if(qo.getId() == qoapp.getId()) {
                            if(!qo.getAnswer().equals(qoapp.getAnswer())) {
                                reallyChanged = true;
                            }
                        }
                    }
                }
            }
            if(reallyChanged) {
                // The progress dialog is kept in a field because the callback dismisses it when
                // the reply arrives or an error occurs.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.show();
                progressDialog.setMessage(getSherlockActivity().getString(R.string.sending_answers_));
                final String url = NetworkUtils.FEEDBACK_SERVICE;

                // The payload has three keys: "date", "answers" and "rate_panels". "answers" holds
                // both groups: the edited group from the working lists and the other group from
                // the stored lists, so every question is always sent.
                JSONObject data = new JSONObject();
                try {
                    // The timestamp uses the device's default time zone, for example "2015-03-09
                    // 14:05:00".
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    data.put("date", dateFormat.format(Calendar.getInstance().getTime()));
                    JSONArray answers = new JSONArray();

                    if(type == 1) {
                        for(QuestionClosed questionClosed : closedQuestions) {
                            JSONObject jQuestionClosed = new JSONObject();
                            jQuestionClosed.put("question_id", questionClosed.getId());
                            // Closed answers are sent as strings, for example 4 becomes "4"; open
                            // answers go out as they are.
                            jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
                            answers.put(jQuestionClosed);
                        }
                        for(QuestionOpen questionOpen : openQuestions) {
                            JSONObject jQuestionOpen = new JSONObject();
                            jQuestionOpen.put("question_id", questionOpen.getId());
                            jQuestionOpen.put("question_answer", questionOpen.getAnswer());
                            answers.put(jQuestionOpen);
                        }
                        for(QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()) {
                            JSONObject jQuestionClosed = new JSONObject();
                            jQuestionClosed.put("question_id", questionClosed.getId());
                            jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
                            answers.put(jQuestionClosed);
                        }
                        for(QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()) {
                            JSONObject jQuestionOpen = new JSONObject();
                            jQuestionOpen.put("question_id", questionOpen.getId());
                            jQuestionOpen.put("question_answer", questionOpen.getAnswer());
                            answers.put(jQuestionOpen);
                        }
                    } else {
                        for(QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()) {
                            JSONObject jQuestionClosed = new JSONObject();
                            jQuestionClosed.put("question_id", questionClosed.getId());
                            jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
                            answers.put(jQuestionClosed);
                        }
                        for(QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()) {
                            JSONObject jQuestionOpen = new JSONObject();
                            jQuestionOpen.put("question_id", questionOpen.getId());
                            jQuestionOpen.put("question_answer", questionOpen.getAnswer());
                            answers.put(jQuestionOpen);
                        }
                        for(QuestionClosed questionClosed : closedQuestions) {
                            JSONObject jQuestionClosed = new JSONObject();
                            jQuestionClosed.put("question_id", questionClosed.getId());
                            jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
                            answers.put(jQuestionClosed);
                        }
                        for(QuestionOpen questionOpen : openQuestions) {
                            JSONObject jQuestionOpen = new JSONObject();
                            jQuestionOpen.put("question_id", questionOpen.getId());
                            jQuestionOpen.put("question_answer", questionOpen.getAnswer());
                            answers.put(jQuestionOpen);
                        }
                    }
                    data.put("answers", answers);

                    // Panel ratings are taken as they stand in the shared feedback; this fragment
                    // never changes them.
                    JSONArray ratepanels = new JSONArray();
                    for(Rate rate : App.getFeedback().getRatePanels()) {
                        JSONObject jRate = new JSONObject();
                        jRate.put("session_id", rate.getId());
                        jRate.put("question_rate", rate.getRate());
                        ratepanels.put(jRate);
                    }

                    data.put("rate_panels", ratepanels);
                    WebServiceClient.doPost(url, data, new WebServiceCallback(url, data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives the reply to the feedback post; `url` and `data` are kept so the error dialog can
     * send the same post again.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;
        JSONObject data;

        public WebServiceCallback(String url, JSONObject data) {
            this.url = url;
            this.data = data;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            boolean isOk = parser.isValid(response);

            if(isOk) {

                if(type == 1) {
                    App.getFeedback().getOverallAssessmentClosedQuestions().clear();
                    App.getFeedback().getOverallAssessmentOpenQuestions().clear();
                    for(QuestionClosed q : closedQuestions)
                        App.getFeedback().getOverallAssessmentClosedQuestions().add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
                    for(QuestionOpen q : openQuestions)
                        App.getFeedback().getOverallAssessmentOpenQuestions().add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));

                } else {
                    App.getFeedback().getAdditionalClosedQuestions().clear();
                    App.getFeedback().getAdditionalOpenQuestions().clear();

                    for(QuestionClosed q : closedQuestions)
                        App.getFeedback().getAdditionalClosedQuestions().add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
                    for(QuestionOpen q : openQuestions)
                        App.getFeedback().getAdditionalOpenQuestions().add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));

                }

                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                Toast.makeText(App.getContext(), parser.getError(response).getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            progressDialog.dismiss();
            if(exception instanceof Exception && getActivity() != null) {
                final WarningDialog dialog = new WarningDialog(getActivity(),
                        "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.show();
                        WebServiceClient.doPost(url, data, new WebServiceCallback(url, data));
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Hides its view on any message it receives; used with a delayed message to remove the banner.
     */
    public class NotificationHandler extends Handler {
        View v;

        public NotificationHandler(View v) {
            this.v = v;
        }

        @Override
        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Shows an in-app banner for an incoming broadcast. The local `type` here is the broadcast's
     * kind and hides the fragment's question-group `type`. Kind 1 is a private message, kind 3 is
     * news, and any other kind is ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {

                    // The extras must be present, because they are read without a null check.
                    int type = intent.getExtras().getInt("type");
                    if(type == 1) {

                        final String newMessage = intent.getExtras().getString("message");
                        final int personId = intent.getExtras().getInt("id");
                        final String personName = intent.getExtras().getString("name");
                        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                        String msgBody = intent.getExtras().getString("body");
                        // The banner views are looked up in `main`, so this path needs the
                        // fragment's view to have been created.
                        final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                        TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                        // Tapping the banner hides it and opens the conversation, passing the
                        // sender's id, name and image timestamp from the broadcast.
                        notificationBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
                                notificationIntent.putExtra("id", personId);
                                notificationIntent.putExtra("name", personName);
                                notificationIntent.putExtra("image_timestamp", imageTimestamp);
                                notificationBtn.setVisibility(View.GONE);
                                startActivity(notificationIntent);
                            }
                        });
                        notifTitle.setText(newMessage);
                        notifBody.setText(msgBody);
                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                        // Hides the banner 5000 ms (5 s) after it appears, unless it was tapped
                        // first.
                        new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
                    } else if (type == 3) {

                        final String newMessage = intent.getExtras().getString("message");
                        final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                        TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
                        // Tapping hides the banner and opens the news screen, with no extras.
                        notificationBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Intent notificationIntent = new Intent(context, NewsActivity.class);
                                notificationBtn.setVisibility(View.GONE);
                                startActivity(notificationIntent);
                            }
                        });
                        // News banners use a fixed header string as the title and the broadcast
                        // message as the body.
                        notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                        notifBody.setText(newMessage);
                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                        // Like the private-message banner, this one hides itself after 5 seconds.
                        new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
                    }
                }
            };

}
