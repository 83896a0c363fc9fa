/*
 * Connects the engine's native game-service commands to Google Play Games sign-in, achievements
 * and leaderboards. OnActivityCreate reserves the request codes and OnActivityStart builds the
 * sign-in client and tries a silent sign-in, which falls back to the interactive sign-in screen.
 * Results of launched screens come back through OnChildActivityResult, and onConnected then builds
 * the achievements and leaderboards clients. Commands routed through OnCommand work only while
 * IsSignedIn holds; leaderboard requests made earlier are queued and replayed by onConnected.
 * Asynchronous results go back to native code through NativeBridge.PostMessage.
 */
package com.sydatro.game_services;

import android.app.Activity;
import android.content.Intent;

import com.sydatro.BaseActivity;
import com.sydatro.BasePlugin;
import com.sydatro.NativeBridge;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class GameServicesPlugin extends BasePlugin
{
	/**
	 * Set in OnActivityCreate and cleared in OnActivityDestroy; used as the context for the Games
	 * clients and as the activity every completion listener is bound to.
	 */
	private BaseActivity m_GameActivity;
	
	/**
	 * Request codes come from reserveRequestID and stay 0 until OnActivityCreate runs;
	 * onConnectionFailed treats a zero m_ResolveRequestID as "activity not set up yet".
	 */
	private int m_GoogleSignID;
	private int m_ResolveRequestID;
	private int m_ShowAchievementsRequestID;
	private int m_ShowLeaderboardsRequestID;
	
	/**
	 * Built in OnActivityStart and nulled in OnActivityStop, so it exists only between start and
	 * stop of the activity.
	 */
	private GoogleSignInClient		m_ApiClient;
    /**
     * Set by onConnected and cleared by onDisconnected; IsSignedIn requires it to be non-null.
     */
    private GoogleSignInAccount		m_GoogleAccount;
    
	/**
	 * Both clients are bound to m_GoogleAccount, are null until onConnected and are dropped again
	 * on a successful sign-out.
	 */
	private AchievementsClient 		m_AchievementsClient;
	private LeaderboardsClient 		m_LeaderboardsClient;
	
	// Are we currently resolving a connection failure?
	private boolean 				m_bConnectionResolutionActive;
	
	/**
	 * Created lazily; holds the string-resource names of leaderboard requests made while signed
	 * out, without duplicates, until onConnected replays and clears them.
	 */
	private List<String>	m_PendingLeaderboardsRequest;
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public GameServicesPlugin ()
	{
		// Until OnActivityCreate supplies the activity and request codes, every path that needs
		// them stays inert.
		m_GameActivity = null;
		
		m_GoogleSignID = 0;
		m_ResolveRequestID = 0;
		m_ShowAchievementsRequestID = 0;
		m_ShowLeaderboardsRequestID = 0;
		
		m_ApiClient = null;
		m_bConnectionResolutionActive = false;
		
		m_PendingLeaderboardsRequest = null;
		
		// OnCommand dispatches exactly these codes, plus -9999 for sign-out.
		registerCommand( NativeBridge.CF_OS_COMMAND_GC_PREPARE );	// initialize
		registerCommand( NativeBridge.CF_OS_COMMAND_GC_SHOW_LEADERBOARD );	// show leaderboard
		registerCommand( NativeBridge.CF_OS_COMMAND_GC_SHOW_ACHIEVEMENTS );	// show achievements
		registerCommand( NativeBridge.CF_OS_COMMAND_GC_REPORT_SCORE );	// report score
		registerCommand( NativeBridge.CF_OS_COMMAND_GC_REPORT_ACHIEVEMENT );	// report achievement progress
		registerCommand( NativeBridge.CF_OS_COMMAND_GC_UNLOCK_ACHIEVEMENT );	// unlock achievement
		registerCommand( NativeBridge.CF_OS_COMMAND_GC_REQUEST_ACHIEVEMENTS );	// load achievements
		registerCommand( NativeBridge.CF_OS_COMMAND_GC_REQUEST_LEADERBOARD );	// request leaderboard score
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void	OnActivityCreate	( BaseActivity p_Activity	)
	{
		m_GameActivity = p_Activity;
		
		// OnChildActivityResult tells results apart only by comparing the returned request code
		// with these four values.
		m_GoogleSignID 				= m_GameActivity.reserveRequestID();
		m_ResolveRequestID 			= m_GameActivity.reserveRequestID();
		m_ShowAchievementsRequestID = m_GameActivity.reserveRequestID();
		m_ShowLeaderboardsRequestID = m_GameActivity.reserveRequestID();
	}
		
	/////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void OnActivityDestroy( BaseActivity p_Activity )
	{
		// Only the activity this plugin is bound to clears the reference; a destroy from any other
		// activity leaves it in place.
		if(m_GameActivity == p_Activity)
		{
			m_GameActivity = null;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void	OnActivityStart		( BaseActivity p_Activity )
	{
		// The client survives only until OnActivityStop, so every start that follows a stop builds
		// a fresh one with the default games options plus the Games scope.
		if (null == m_ApiClient)
		{
			GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN );
			builder.requestScopes( Games.SCOPE_GAMES );
			m_ApiClient = GoogleSignIn.getClient( p_Activity, builder.build( ));
		}
		
		// Runs on every start; SignInSilently itself skips the attempt when the player is already
		// signed in.
		SignInSilently();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void	OnActivityStop		( BaseActivity p_Activity )
	{
		// With the client gone, IsSignedIn returns false and sign-in, sign-out and resolution
		// handling do nothing until the next start; the account and game clients are kept.
		m_ApiClient = null;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void	OnActivityPause		( BaseActivity p_Activity )
	{
		
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void OnActivityResume	( BaseActivity p_Activity )
	{
		
	}
	
	@Override
	public void OnActivityWindowFocusChanged ( BaseActivity p_Activity, boolean p_bHasFocus )
	{
		
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void	OnChildActivityResult ( BaseActivity 	p_Activity, final int p_RequestCode, int p_ResultCode, Intent p_Data )
	{
		// Only the resolution and sign-in codes are handled; results from the achievements and
		// leaderboard screens reach this method and are ignored.
		if (p_RequestCode == m_ResolveRequestID)
		{
			OnResolveResult( p_ResultCode );
		}
		else
		if (p_RequestCode == m_GoogleSignID)
		{
			// getResult(ApiException.class) throws when sign-in failed; the catch then reads the
			// same intent through the Auth API to get a GoogleSignInResult whose status
			// TryResolving can inspect.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(p_Data);
			
			try 
			{
				onConnected(task.getResult(ApiException.class));
			} 
			catch (ApiException apiException)
			{
				// Sign in failed, try to resolve the error
				onConnectionFailed(Auth.GoogleSignInApi.getSignInResultFromIntent(p_Data));
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean	OnCommand	( BaseActivity p_Activity , int 	p_Command,   String p_StrData, int p_IntData )
	{
		// Each matched command returns true, even PREPARE and REQUEST_ACHIEVEMENTS, which do
		// nothing here; only an unmatched command returns false.
		if (NativeBridge.CF_OS_COMMAND_GC_PREPARE == p_Command)
		{
			return true;
		}
		else
		if (NativeBridge.CF_OS_COMMAND_GC_SHOW_LEADERBOARD == p_Command)
		{
		    // p_StrData is a string-resource name, not a Play Games ID; an empty string opens the
		    // list of all leaderboards.
		    ShowLeaderboard(p_StrData);
			return true;
		}
		else
		if (NativeBridge.CF_OS_COMMAND_GC_SHOW_ACHIEVEMENTS == p_Command)
		{
		    ShowAchievements();
			return true;
		}
		else
		if (NativeBridge.CF_OS_COMMAND_GC_REPORT_SCORE == p_Command)
		{
			// p_IntData carries the score here and the step count for ReportAchievement.
			ReportScore(p_StrData, p_IntData);
			return true;
		}
		else
		if (NativeBridge.CF_OS_COMMAND_GC_REPORT_ACHIEVEMENT == p_Command)
		{
			ReportAchievement( p_StrData, p_IntData );
			return true;
		}
		else
		if (NativeBridge.CF_OS_COMMAND_GC_UNLOCK_ACHIEVEMENT == p_Command)
		{
			UnlockAchievement( p_StrData );
			return true;
		}
		else
		if (NativeBridge.CF_OS_COMMAND_GC_REQUEST_ACHIEVEMENTS == p_Command)
		{
			return true;
		}
		else
		if (NativeBridge.CF_OS_COMMAND_GC_REQUEST_LEADERBOARD == p_Command)
		{
		    RequestLeaderboard(p_StrData);
			return true;
		}
		else
		if (-9999 == p_Command)
		{
			StartGoogleSignOut();
			return true;
		}
		return false;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private void StartGoogleSignIn( )
	{
		// The result arrives in OnChildActivityResult under m_GoogleSignID.
		if (null != m_ApiClient && null != m_GameActivity)
		{
			m_GameActivity.startActivityForResult(m_ApiClient.getSignInIntent(), m_GoogleSignID );
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private void StartGoogleSignOut( )
	{
		if (null != m_ApiClient && null != m_GameActivity)
		{
			// The game clients and account are dropped only when sign-out succeeds; a failed
			// sign-out leaves all state unchanged.
			m_ApiClient.signOut().addOnCompleteListener( m_GameActivity, new OnCompleteListener<Void>( )
			{
				@Override
				public void onComplete(Task<Void> task)
				{
					if(task.isSuccessful())
					{
						onDisconnected();
					}
				}
			});
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	
   private void SignInSilently( )
   {
   		// With no client nothing happens; a failed silent attempt falls through to the interactive
   		// sign-in screen, whose result returns via OnChildActivityResult.
   		if (!IsSignedIn())
   		{
		    if (null != m_ApiClient)
		    {
		        m_ApiClient.silentSignIn().addOnCompleteListener(m_GameActivity, new OnCompleteListener<GoogleSignInAccount>()
				{
		        	@Override
		            public void onComplete ( Task<GoogleSignInAccount> task)
		            {
		        		if (task.isSuccessful())
		            	{
		                	onConnected(task.getResult());
		            	}
		            	else 
		            	{
		            		NativeBridge.LogError( "GameServicesPlugin::signInSilently( ) failed: " + task.getException( ) );
		            		StartGoogleSignIn( );
		            	}
		            }
		        });
		    }
	   }
   }
   
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private void onConnected ( GoogleSignInAccount p_GoogleAccount )
	{
	    // Reached from a successful silent sign-in and from a successful interactive sign-in
	    // result.
	    m_GoogleAccount = p_GoogleAccount;
	    
		NativeBridge.LogError( "GameServicesPlugin::onConnected( )" );
	    // Clearing the flag lets a later failure start a new resolution.
	    m_bConnectionResolutionActive = false;

	    m_AchievementsClient = Games.getAchievementsClient( m_GameActivity, p_GoogleAccount );
	    m_LeaderboardsClient = Games.getLeaderboardsClient( m_GameActivity, p_GoogleAccount );
	    
	    // Each queued name is already in the list, so if RequestLeaderboard falls into its
	    // queueing branch during this loop, contains() stops it from adding to the list being
	    // iterated; the list is emptied afterwards either way.
	    if (null != m_PendingLeaderboardsRequest )
	    {
	    	for (String leaderboard_id : m_PendingLeaderboardsRequest )
	    	{
	    		RequestLeaderboard( leaderboard_id );
	    	}
	    	m_PendingLeaderboardsRequest.clear( );
	    }
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////

	private void onConnectionFailed( GoogleSignInResult p_SignInResult )
	{
	    // The status is logged before the resolution check, so every failure is recorded even when
	    // no resolution follows.
	    Status status = p_SignInResult.getStatus();
	    final int statusCode = status.getStatusCode( );
	    
	    String message = status.getStatusMessage( );

	    NativeBridge.LogError( "GameServicesPlugin::onConnectionFailed( ) message = " + message + " ;code = " + statusCode );

	    // Prevents a second resolution screen while one is pending; the flag is set only when
	    // TryResolving really launched one and is cleared by OnResolveResult or onConnected.
	    if( m_bConnectionResolutionActive )
	    	return;
	    
	    NativeBridge.LogError( "GameServicesPlugin::onConnectionFailed( )" );
	    // A non-zero resolve code means OnActivityCreate has run.
	    if (null != m_GameActivity && 0 != m_ResolveRequestID)
	    {
	    	if(TryResolving( p_SignInResult ))
	    	{
	    		m_bConnectionResolutionActive = true;
	    	}
	    }
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private void onDisconnected()
	{
		m_AchievementsClient = null;
    	m_LeaderboardsClient = null;
		m_GoogleAccount 	 = null;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private boolean TryResolving( GoogleSignInResult p_SignInResult )
	{
		// Returns true only when a resolution screen was launched; both named codes return false
		// at once, and any other status launches its resolution if it has one, with the result
		// routed to OnResolveResult through m_ResolveRequestID.
		Status signInStatus = p_SignInResult.getStatus( );
		final int statusCode = signInStatus.getStatusCode( );
		switch ( statusCode )
		{
		    case 10004:	// app misconfigured
		    {
				NativeBridge.LogError( "APP NOT CORRECTLY CONFIGURED TO USE GOOGLE PLAY GAME SERVICES." );
				return false;
			}
			case 12501:	// sign in cancelled
				break;
			default:
			{
			    if( signInStatus.hasResolution( ) )
			    {
			    	try
			    	{
			    		// Launching can throw, for example when the pending resolution can no
			    		// longer be started; that is logged and counted as not launched.
			    		signInStatus.startResolutionForResult( m_GameActivity, m_ResolveRequestID );
			    	}
			    	catch( Exception e )
			    	{
			    		NativeBridge.LogError( "Google SignIn Start resolution failed" );
			      		return false;
			    	}
			    	return true;
				} 
				else 
				{
					NativeBridge.LogError( "Google SignIn Start has no resolution" );
				}
			  
				break;
			}
		}
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
		
	private void OnResolveResult ( int p_ResultCode )
	{
		// When the activity has been stopped the result is dropped and the resolution flag is left
		// untouched.
		if (null == m_ApiClient)
		{
			return;
		}
		
	    // Cleared before the switch, so any result code ends the pending resolution.
	    m_bConnectionResolutionActive = false;

	    // Both RESULT_OK and 10001 retry the interactive sign-in; any other result leaves the
	    // player signed out until the next activity start.
	    switch ( p_ResultCode )
	    {
	    	case Activity.RESULT_OK:
	    	{
	    		StartGoogleSignIn();
	    	} 
	    	break;
			case 10001:
			{
				StartGoogleSignIn();
				break;
			}
	    }
	}
   
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private boolean IsSignedIn()
	{
		// Four checks must all pass: a bound activity, a live client, the account remembered by
		// onConnected and a last signed-in account reported by the SDK.
		if (null == m_GameActivity)
		{
			return false;
		}
		
	    if (null == m_ApiClient)
	    {
	    	return false;
	    }
	    
	    if (null == m_GoogleAccount)
	    {
	    	return false;
	    }
	    
	    // The SDK's own record is checked as well, so a remembered account alone is not enough.
	    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(m_GameActivity);
	    return account != null;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	  
	private String getText( String p_String )
	{
	 	// Maps a string-resource name sent from native code to the Play Games ID stored in that
	 	// resource; "" is returned when there is no activity or getIdentifier finds nothing (id
	 	// 0), and every caller treats "" as "skip".
	 	if (null == m_GameActivity)
	 	{
	 		return "";
	 	}
	  
	  	int id = m_GameActivity.getResources( ).getIdentifier( p_String, "string",  m_GameActivity.getPackageName( ) );
	  	
	  	if (0 == id)
	  	{
	  		return "";
	  	}
	  	
	  	return m_GameActivity.getResources( ).getString( id );
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	  
	private void ShowLeaderboard( final String p_BoardId )
	{
		// When signed out the request is dropped, not queued as in RequestLeaderboard.
		if (IsSignedIn( ))
		{
			if (null != m_LeaderboardsClient)
			{
				Task<Intent> intent = null;
				
				if (p_BoardId.isEmpty( ))
				{
					intent = m_LeaderboardsClient.getAllLeaderboardsIntent( );
				}
				else
				{
				    String leaderboardId = getText( p_BoardId );
				   
				    // An unknown resource name aborts instead of falling back to the list of all
				    // leaderboards.
				    if (leaderboardId.isEmpty( ))
				    {
				    	return;
				    }
				    
					intent = m_LeaderboardsClient.getLeaderboardIntent( leaderboardId );
				}
				
				intent.addOnCompleteListener(m_GameActivity, new OnCompleteListener<Intent>( )
				{
					@Override
					public void onComplete(Task<Intent> task)
					{
						if (task.isSuccessful( ))
						{
							// The result returns under m_ShowLeaderboardsRequestID, which
							// OnChildActivityResult does not act on.
							m_GameActivity.startActivityForResult( task.getResult( ), m_ShowLeaderboardsRequestID );
						}
						else
						{
							NativeBridge.LogError( "GameServicesPlugin::RequestLeaderboard( ) failed: " + task.getException( ) );
						}
					}
				});
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	  
	private void ShowAchievements( )
	{
		// Dropped without queueing when signed out or before onConnected has built the client.
		if (IsSignedIn()  && null != m_AchievementsClient )
		{
			m_AchievementsClient.getAchievementsIntent( ).addOnCompleteListener(m_GameActivity, new OnCompleteListener<Intent>( )
			{
	        	@Override
	            public void onComplete ( Task<Intent> task)
	            {
	        		if (task.isSuccessful())
	        		{
	        				 // The result returns under m_ShowAchievementsRequestID, which
	        				 // OnChildActivityResult does not act on.
	        				 m_GameActivity.startActivityForResult( task.getResult( ), m_ShowAchievementsRequestID );
	        		}
	        		else
	        		{
	        			NativeBridge.LogError( "GameServicesPlugin::getAchievementsIntent( ) failed: " + task.getException( ) );
	        		}
	            }
			});
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	  
	private void ReportScore( String p_BoardId, int p_Score )
	{
		// Scores reported while signed out are dropped, not queued.
		if (IsSignedIn( ))
		{
			// The try covers the resource lookup and submitScore, so an exception from either is
			// logged rather than reaching the native caller.
			try
			{
				if (null != m_LeaderboardsClient)
				{
	    			String leaderboardId = getText( p_BoardId );
		    		if (leaderboardId.isEmpty( ))
		    		{
		    			return;
		    		}
		    		
					// submitScore is fire-and-forget and reports no result.
					m_LeaderboardsClient.submitScore( leaderboardId , p_Score);
				}
			}
			catch( Exception e )
			{
				NativeBridge.LogError( "GameServicesPlugin::ReportScore( ) failed: " + e );
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private void ReportAchievement( final String achievement_id, final int p_progress )
	{
		// Progress reported while signed out is dropped, not queued.
		if ((IsSignedIn( )) && (null != m_AchievementsClient))
		{
	    	String achievementId = getText( achievement_id );
			if( achievementId.isEmpty( ))
			{
				return;
			}
	
			// setStepsImmediate raises the achievement to at least p_progress steps; on success
			// the unresolved resource name and the same step count are posted back, so native code
			// matches the result by its own name.
			m_AchievementsClient.setStepsImmediate(achievementId, p_progress).addOnCompleteListener(m_GameActivity, new OnCompleteListener<Boolean>( )
			{
	        	@Override
	            public void onComplete(Task<Boolean> task)
	            {
	        		if (task.isSuccessful())
	        		{
	        			ProcessResult( achievement_id, p_progress );
	        		}
	        		else
	        		{
	        			NativeBridge.LogError( "GameServicesPlugin::RequestLeaderboard( ) failed: " + task.getException( ) );
	        		}
	            }
	        });
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private void UnlockAchievement ( final String achievement_id )
	{
	    if ((IsSignedIn( )) && (m_AchievementsClient != null))
		{
	    	String achievementId = getText( achievement_id );
			if( achievementId.isEmpty( ))
			{
				return;
			}
			
			// Unlocks the achievement in one step, with no steps required.
			m_AchievementsClient.unlockImmediate(achievementId).addOnCompleteListener(m_GameActivity, new OnCompleteListener<Void>( )
			{
	        	@Override
	            public void onComplete(Task<Void> task)
	            {
	        		if (task.isSuccessful())
	        		{
	        			// An unlock is posted as progress 100 under the resource name the native
	        			// side sent.
	        			ProcessResult( achievement_id, 100 );
	        		}
	        		else
	        		{
	        			NativeBridge.LogError( "GameServicesPlugin::RequestLeaderboard( ) failed: " + task.getException( ) );
	        		}
	            }
	        });
		}
	}
		
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private void ProcessResult ( String achievement_id, int progress )
	{
		// 22: achievement progress reported
		NativeBridge.PostMessage( NativeBridge.CF_GAME_MESSAGE_ACHIEVEMENT_REPORT, achievement_id, progress );
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private void RequestLeaderboard ( final String leaderboard_id )
	{
	    // Sends two independent loads for the all-time public leaderboard, the top score and the
	    // current player's score; each posts its own message and they may finish in either order.
	    if ((IsSignedIn()) && (m_LeaderboardsClient != null))
		{
	    	// The resource name is resolved only here, so queued entries keep the name and are
	    	// resolved again when replayed.
	    	String leaderboardId = getText( leaderboard_id );
			if (leaderboardId.isEmpty( ))
			{
				return;
			}
			
			// maxResults is 1, so the returned buffer holds at most the single top entry.
			m_LeaderboardsClient.loadTopScores( leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 1 ).addOnCompleteListener( m_GameActivity, new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>( )
			{
	        	@Override
	            public void onComplete(Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task)
	            {
	        		if (task.isSuccessful())
	        		{
	        			AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardData = task.getResult( );
	        			if (null != leaderboardData)
	        			{
	        				// Callbacks get the original resource name, not the resolved ID, so
	        				// native code can match the reply to its request.
	        				OnLeaderboardGlobalData( leaderboard_id, leaderboardData.get( ));
	        			}
	        		}
	        		else
	        		{
	        			NativeBridge.LogError( "GameServicesPlugin::RequestLeaderboard( ) failed: " + task.getException( ) );
	        		}
	        	}
	        });
			
			m_LeaderboardsClient.loadCurrentPlayerLeaderboardScore( leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC ).addOnCompleteListener( m_GameActivity, new OnCompleteListener<AnnotatedData<LeaderboardScore>>( )
			{
	        	@Override
	            public void onComplete(Task<AnnotatedData<LeaderboardScore>> task)
	            {
	        		if (task.isSuccessful( ))
	        		{
	        			AnnotatedData<LeaderboardScore> leaderboardData = task.getResult( );
	        			if (null != leaderboardData)
	        			{
	        				 OnLeaderboardScore( leaderboard_id, leaderboardData.get( ));
	        			}
	        		}
	        		else
	        		{
	        			NativeBridge.LogError( "GameServicesPlugin::RequestLeaderboard( ) failed: " + task.getException( ) );
	        		}
	        	}
	        });
		}
	    else
	    {
	    	// Reached when not signed in or before onConnected built the client; the name is
	    	// queued for replay instead of being lost.
	    	if (null == m_PendingLeaderboardsRequest)
	    	{
	    		m_PendingLeaderboardsRequest = new ArrayList<String>(  );
	    	}
	    	
	    	// Duplicates are skipped, so several requests for one leaderboard before sign-in
	    	// produce a single replay.
	    	if (!m_PendingLeaderboardsRequest.contains( leaderboard_id ))
	    	{
	    		m_PendingLeaderboardsRequest.add( leaderboard_id );
	    	}
	    }
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private void OnLeaderboardGlobalData ( String 		      p_LeaderboardID, 
	                                       LeaderboardsClient.LeaderboardScores p_Score      )
	{
		 // The buffer must be released whether or not posting succeeded, hence the release after
		 // the try.
		 LeaderboardScoreBuffer buffer = p_Score.getScores( );
		 try
		 {
			 // An empty leaderboard makes get(0) throw; that is caught and logged and no message
			 // is posted.
			 long score = buffer.get( 0 ).getRawScore( );
			 
			 // 26: top score of the leaderboard
			 NativeBridge.PostMessage( NativeBridge.CF_GAME_MESSAGE_LEADERBOARD_GLOBAL_DATA, p_LeaderboardID, (int)score );
		 }
		 catch (Exception e)
		 {
			 NativeBridge.LogError( "GameServicesPlugin::OnLeaderboardScore( ) failed: " + e );
		 }
		 // Runs after both the success and failure paths of the try above.
		 buffer.release( );
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private void OnLeaderboardScore ( String          p_LeaderboardID, 
	                                  LeaderboardScore p_Score      )
	{
	    // A null score posts nothing and logs nothing.
	    if (null != p_Score)
	    {
	    	 try
	    	 {
		    	 // The raw score is a long and is cast to int to fit PostMessage's integer
		    	 // argument.
		    	 long score = p_Score.getRawScore( );
				 // 24: current player's score
				 NativeBridge.PostMessage( NativeBridge.CF_GAME_MESSAGE_LEADERBOARD_DATA, p_LeaderboardID, (int)score );
	    	 }
	    	 catch (Exception e)
			 {
				 NativeBridge.LogError( "GameServicesPlugin::OnLeaderboardScore( ) failed: " + e );
			 }
	    }
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	 
}
