/*
 * Connects the game to Google Play Games through one GoogleApiClient and offers leaderboard and
 * achievement calls to the native side. onStart builds the client once, and only when Play
 * Services reports SUCCESS, then connects it; onStop disconnects it. A failed connection may
 * launch the sign-in resolution, whose outcome comes back through onActivityResult under
 * SIGN_IN_REQUEST_CODE. Cancellations are counted in SharedPreferences, and resolution is no
 * longer tried after one cancel in this object or once the stored count passes MAX_FAILURES. The
 * public game calls act only with a stored activity and a connected client, turn a given name into
 * a string resource via getText, and post results to native code with egNative.PostMessage from
 * background threads.
 */
package com.sydatro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.concurrent.TimeUnit;

/**
 * The object is its own connection and failure listener, so the callbacks below run for the client
 * that onStart builds.
 */
public class egGameServices implements GoogleApiClient.ConnectionCallbacks,
                                       GoogleApiClient.OnConnectionFailedListener {

    //====================== VARIABLES =====================//
    private GoogleApiClient m_apiClient = null;
    /**
     * Set only when Play Services is available; while it is null, every game call and every
     * resolution attempt is skipped.
     */
    private Activity        m_Activity  = null;
    /**
     * Set on a sign-in cancel and never cleared in this class, so one cancel stops further
     * resolution attempts for the rest of this object's life.
     */
    private boolean         m_bCancelledOnce = false;
    /**
     * Recomputed on each onStart call.
     */
    private boolean         m_bIsSupported   = false;

    /**
     * Sign-in results are handled only when the host activity forwards them to onActivityResult
     * with this code.
     */
    private final int     SIGN_IN_REQUEST_CODE = 1010;
    private final String  GAMESERVICES_PREFERENCES = "GAMESERVICES_PREFERENCES";
    private final String  CANCELLATIONS            = "CANCELLATIONS";
    /**
     * Compared with <= in shouldTryResolving, so resolution is still tried at stored counts 0, 1
     * and 2, and stops from 3 on.
     */
    private final int     MAX_FAILURES             = 2;

    //====================== LIFECYCLE =====================//
    public void onStart(Activity in_Activity)
    {
        // When Play Services is not available, the client is neither built nor connected.
        m_bIsSupported = GooglePlayServicesUtil.isGooglePlayServicesAvailable(in_Activity) == ConnectionResult.SUCCESS;
        if (m_bIsSupported)
        {
            m_Activity      = in_Activity;

            // The client is built on the first supported onStart and reused afterwards, so it
            // keeps the activity passed on that first call even when a later activity is stored.
            if (m_apiClient == null)
            {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(in_Activity);
                builder.addConnectionCallbacks(this);
                builder.addOnConnectionFailedListener(this);
                builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
                m_apiClient = builder.build();
            }

            // The outcome of connect arrives later, through onConnected or onConnectionFailed.
            if (!m_apiClient.isConnected())
            {
                m_apiClient.connect();
            }
        }
    }

    public void onStop()
    {
        // The null check covers devices where onStart never built a client.
        if ((m_apiClient != null) && m_apiClient.isConnected())
        {
            m_apiClient.disconnect();
        }
    }

    public void onActivityResult(int request_code, int response_code, Intent in_Intent)
    {
        // Results with other request codes, such as the leaderboard and achievement screens opened
        // below, fall through and are ignored.
        if (m_Activity != null && m_apiClient != null && request_code == SIGN_IN_REQUEST_CODE)
        {
            switch (response_code)
            {
                case Activity.RESULT_OK:
                    m_apiClient.connect();
                    break;
                case 10001:
                    // Se requiere reconectar a los servicios de juego.
                    m_apiClient.connect();
                    break;
                // A user cancel marks this session, disconnects and adds one to the stored count
                // that shouldTryResolving checks.
                case Activity.RESULT_CANCELED:
                    m_bCancelledOnce = true;
                    m_apiClient.disconnect();
                    incrementSignInCancellations();
                    break;
                // Any other response disconnects without counting a cancellation.
                default:
                    m_apiClient.disconnect();
                    break;
            }
        }
    }

    //===================== CONNECTION CALLBACKS =====================//
    private boolean shouldTryResolving(ConnectionResult in_Result)
    {
        boolean ret = false;
        // DEVELOPER_ERROR is only logged; the result stays false, so onConnectionFailed does not
        // start a resolution.
        if (in_Result.getErrorCode() == ConnectionResult.DEVELOPER_ERROR)
        {
            egNative.LogError("APP NOT CORRECTLY CONFIGURED TO USE GOOGLE PLAY GAME SERVICES.");
        }
        else
        {
            if (m_Activity != null)
            {
                // Example: with a stored count of 2 and no cancel this session, 2 <= 2 lets
                // resolution go on; after the third cancel the count is 3 and it stops.
                if (!m_bCancelledOnce && (getSignInCancellations() <= MAX_FAILURES))
                {
                    // Even when allowed, the method returns true only if the failure has a
                    // resolution to launch.
                    ret = in_Result.hasResolution();
                }
            }
        }
        return ret;
    }

    @Override
    public void onConnectionFailed(ConnectionResult in_Result)
    {
        // The resolution starts the sign-in UI, and its result comes back to onActivityResult with
        // SIGN_IN_REQUEST_CODE.
        if (shouldTryResolving(in_Result))
        {
            try
            {
                in_Result.startResolutionForResult(m_Activity, SIGN_IN_REQUEST_CODE);
            }
            catch (Exception e)
            {
                egNative.LogError("startResolutionForResult failed, error=" + e);
                // If the sign-in UI cannot start, the client connects again, and a new failure
                // comes back through this same callback.
                if (!m_apiClient.isConnected())
                {
                    m_apiClient.connect();
                }
            }
        }
        else
        {
            // With no resolution to try, the client is left disconnected.
            if (m_apiClient.isConnected())
            {
                m_apiClient.disconnect();
            }
        }
    }

    /**
     * Nothing to do on connect; every game call checks isConnected on its own.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // A suspended connection is turned into a full disconnect, so connect is called again only
        // from onStart, onActivityResult or the catch in onConnectionFailed.
        if (m_apiClient.isConnected())
        {
            m_apiClient.disconnect();
        }
    }

    //===================== UTILITY FUNCTIONS =====================//
    private int getSignInCancellations()
    {
        // Returns 0 when the key was never written or when reading fails, for example while
        // m_Activity is null.
        int ret = 0;
        try
        {
            // Mode 0 is Context.MODE_PRIVATE; the same preferences file and key are written by
            // incrementSignInCancellations.
            SharedPreferences settings = m_Activity.getApplicationContext().getSharedPreferences(GAMESERVICES_PREFERENCES, 0);
            ret = settings.getInt(CANCELLATIONS, 0);
        }
        catch (Exception e)
        {
            egNative.LogError("getSignInCancellations failed, error=" + e);
        }
        return ret;
    }

    private int incrementSignInCancellations()
    {
        int ret = 0;
        try
        {
            // Read, add one, then write: a stored 2 becomes 3 and 3 is returned; if anything
            // throws, nothing is written and 0 is returned.
            int cancellations = getSignInCancellations();
            SharedPreferences.Editor editor = m_Activity.getApplicationContext().getSharedPreferences(GAMESERVICES_PREFERENCES, 0).edit();
            editor.putInt(CANCELLATIONS, cancellations + 1);
            // commit writes synchronously, so the next getSignInCancellations call sees the new
            // count.
            editor.commit();
            ret = cancellations + 1;
        }
        catch (Exception e)
        {
            egNative.LogError("incrementSignInCancellations failed, error=" + e);
        }
        return ret;
    }

    /**
     * Looks up resource_id as the name of a string resource in the app's own package; returns ""
     * with no activity, or when getIdentifier gives 0 because no such name exists, and callers
     * skip their work on "".
     */
    private String getText(String resource_id)
    {
        String ret;
        if (m_Activity == null)
        {
            ret = "";
        }
        else
        {
            // Se obtiene el texto de los strings.xml propios de la aplicacion, usando el activity.
            int text_id = m_Activity.getResources().getIdentifier(resource_id, "string", m_Activity.getPackageName());
            ret = (text_id == 0)?"":m_Activity.getResources().getString(text_id);
        }
        return ret;
    }

    //===================== LEADERBOARDS =====================//
    @SuppressWarnings("unused")
    public void showLeaderboard(String leaderboard_id)
    {
        // Like every public call below, it does nothing at all unless an activity is stored and
        // the client is connected.
        if (m_Activity != null && m_apiClient != null && m_apiClient.isConnected())
        {
            try
            {
                // An empty id opens the list of all leaderboards; any other id is treated as a
                // resource name, and a name with no matching string opens nothing.
                if (leaderboard_id.isEmpty())
                {
                    Intent showLeaderboards = Games.Leaderboards.getAllLeaderboardsIntent(m_apiClient);
                    m_Activity.startActivityForResult(showLeaderboards, egApplication.REQUEST_ID_SHOW_LEADERBOARDS);
                }
                else
                {
                    String actual_id = getText(leaderboard_id);
                    if (!actual_id.isEmpty())
                    {
                        Intent showLeaderboards = Games.Leaderboards.getLeaderboardIntent(m_apiClient, actual_id);
                        m_Activity.startActivityForResult(showLeaderboards, egApplication.REQUEST_ID_SHOW_LEADERBOARDS);
                    }
                }
            }
            catch (Exception e)
            {
                egNative.LogError("Error trying to start `show leaderboard` intent: " + e);
            }
        }
    }

    @SuppressWarnings("unused")
    public void showAchievements()
    {
        if (m_Activity != null && m_apiClient != null && m_apiClient.isConnected())
        {
            try
            {
                Intent showAchievements = Games.Achievements.getAchievementsIntent(m_apiClient);
                m_Activity.startActivityForResult(showAchievements, egApplication.REQUEST_ID_SHOW_ACHIEVEMENTS);
            }
            catch (Exception e)
            {
                egNative.LogError("Error trying to start `show achievements` intent: " + e);
            }
        }
    }

    @SuppressWarnings("unused")
    public void submitScore(String leaderboard_id, int score)
    {
        if (m_Activity != null && m_apiClient != null && m_apiClient.isConnected())
        {

            try
            {
                String actual_id = getText(leaderboard_id);
                if (!actual_id.isEmpty())
                {
                    // The score is sent without waiting for any result, so no message goes back to
                    // native code.
                    Games.Leaderboards.submitScore(m_apiClient, actual_id, score);
                }
            }
            catch (Exception e)
            {
                egNative.LogError("submitScore failed: " + e);
            }
        }
    }

    //===================== ACHIEVEMENTS =====================//
    @SuppressWarnings("unused")
    public void reportAchievement(String achievement_id, int completed)
    {
        if (m_Activity != null && m_apiClient != null && m_apiClient.isConnected())
        {

            try
            {
                String actual_id = getText(achievement_id);
                if (!actual_id.isEmpty())
                {
                    // completed is passed as the achievement's step count; the original resource
                    // name, not the resolved id, goes to the waiter so native code gets back the
                    // same name it sent.
                    PendingResult<Achievements.UpdateAchievementResult> status = Games.Achievements.setStepsImmediate(m_apiClient, actual_id, completed);
                    waitAchievementReport(status, achievement_id, completed);
                }
            }
            catch (Exception e)
            {
                egNative.LogError("submitScore failed: " + e);
            }
        }
    }

    /**
     * Waits on a new thread so the caller is never blocked, and posts
     * CF_GAME_MESSAGE_ACHIEVEMENT_REPORT with the caller's name and completed value only for the
     * accepted status codes; for any other code nothing is posted.
     */
    protected void waitAchievementReport(final PendingResult<Achievements.UpdateAchievementResult> status,
                                         final String achievement_id, final int completed)
    {
        // Mandamos esto en su propio thread.
        Thread waiter = new Thread()
        {
            @Override
            public void run()
            {
                // Blocks only the waiter thread, for at most 2 seconds.
                Achievements.UpdateAchievementResult result = status.await(2, TimeUnit.SECONDS);
                int status_code = result.getStatus().getStatusCode();
                // Se aceptan los codigos 0 y 5 como reporte exitoso.
                if (status_code == 0 || status_code == 5)
                {
                    egNative.PostMessage(egNative.CF_GAME_MESSAGE_ACHIEVEMENT_REPORT, achievement_id, completed);
                }
            }
        };
        waiter.start();
    }

    @SuppressWarnings("unused")
    public void unlockAchievement(String achievement_id)
    {
        if (m_Activity != null && m_apiClient != null && m_apiClient.isConnected())
        {

            try
            {
                String actual_id = getText(achievement_id);
                if (!actual_id.isEmpty())
                {
                    PendingResult<Achievements.UpdateAchievementResult> status = Games.Achievements.unlockImmediate(m_apiClient, actual_id);
                    // An unlock is reported back to native code with 100 as its completed value.
                    waitAchievementReport(status, achievement_id, 100);
                }
            }
            catch (Exception e)
            {
                egNative.LogError("unlockAchievement failed: " + e);
            }
        }
    }

    // Envia al codigo nativo el primer puntaje del resultado recibido.
    @SuppressWarnings("unchecked")
    private void onLeaderboardScore(int message_id, String leaderboard_id, Object result)
    {
        try
        {
            long score_value = 0;
            // The runtime type picks the branch: loadTopScores gives a LoadScoresResult; anything
            // else is cast to LoadPlayerScoreResult, and a wrong type throws, which is caught and
            // logged below.
            if (result instanceof Leaderboards.LoadScoresResult)
            {
                Leaderboards.LoadScoresResult scoreResult = ((Leaderboards.LoadScoresResult) result);
                LeaderboardScoreBuffer scores = scoreResult.getScores();
                // Only the first entry is read, matching the single-score requests; an empty
                // leaderboard has none.
                LeaderboardScore score_0 = scores.getCount() > 0 ? scores.get(0) : null;
                if (score_0 != null)
                {
                    score_value = score_0.getRawScore();
                    // The long raw score is narrowed to int for PostMessage, so a value above
                    // Integer.MAX_VALUE wraps around.
                    egNative.PostMessage(message_id, leaderboard_id, (int) score_value);
                }
                // Closing the buffer frees its data, so score_0 must not be used after this line.
                scores.close();
            }
            else
            {
                Leaderboards.LoadPlayerScoreResult scoreResult = ((Leaderboards.LoadPlayerScoreResult) result);
                LeaderboardScore score_0 = scoreResult.getScore();
                if (score_0 != null)
                {
                    score_value = score_0.getRawScore();
                    egNative.PostMessage(message_id, leaderboard_id, (int) score_value);
                }
            }
        }
        catch (Exception e)
        {
            egNative.LogError("onLeaderboardScore failed: " + e);
        }
    }

    @SuppressWarnings("unused")
    public void requestLeaderboardUpdate(String leaderboard_id)
    {
        if (m_Activity != null && m_apiClient != null && m_apiClient.isConnected())
        {

            try
            {
                // Declared final so the thread can capture it; leaderboard_id is captured as well
                // and sent unresolved, so messages to native code carry the caller's name.
                final String actual_id = getText(leaderboard_id);
                if (!actual_id.isEmpty())
                {
                    // Para mensajes asincronicos, no quiero que el proceso "wait" pare el rendering del juego.
                    Thread waiter = new Thread() {
                        @Override
                        public void run() {
                            // All three requests are issued before any wait, so they run at the
                            // same time; the waits add up to at most 3 + 1 + 1 = 5 seconds on this
                            // thread.
                            PendingResult < Leaderboards.LoadScoresResult > pending_1 = Games.Leaderboards.loadTopScores(m_apiClient, actual_id, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 1);
                            PendingResult < Leaderboards.LoadScoresResult > pending_2 = Games.Leaderboards.loadTopScores(m_apiClient, actual_id, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_SOCIAL, 1);
                            PendingResult < Leaderboards.LoadPlayerScoreResult > pending_3 = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(m_apiClient, actual_id, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC);

                            // Each result is posted only on success: public top score as
                            // GLOBAL_DATA, social top score as FRIEND_DATA, and the player's own
                            // score as LEADERBOARD_DATA.
                            Leaderboards.LoadScoresResult result_1 = pending_1.await(3, TimeUnit.SECONDS);
                            if (result_1.getStatus().isSuccess()) {
                                onLeaderboardScore(egNative.CF_GAME_MESSAGE_LEADERBOARD_GLOBAL_DATA, leaderboard_id, result_1);
                            }

                            Leaderboards.LoadScoresResult result_2 = pending_2.await(1, TimeUnit.SECONDS);
                            if (result_2.getStatus().isSuccess()) {
                                onLeaderboardScore(egNative.CF_GAME_MESSAGE_LEADERBOARD_FRIEND_DATA, leaderboard_id, result_2);
                            }

                            Leaderboards.LoadPlayerScoreResult result_3 = pending_3.await(1, TimeUnit.SECONDS);
                            if (result_3.getStatus().isSuccess()) {
                                onLeaderboardScore(egNative.CF_GAME_MESSAGE_LEADERBOARD_DATA, leaderboard_id, result_3);
                            }
                        }
                    };
                    waiter.start();
                }
            }
            catch (Exception e)
            {
                egNative.LogError("requestLeaderboardUpdate failed: " + e);
            }
        }
    }
}
