/*
 * Logs a consumer in to the platform, either with consumer credentials or with an access token,
 * persists the returned consumer and reports the outcome as a LoginConsumerMessage. onCall picks
 * the path by whether a consumer resource was supplied. Each path first fills in the request's
 * device from a temporarily stored device or from a default one. A null result or a failed
 * database save ends in a FAILED message. Platform error responses are mapped in onPodifiException
 * to specific failure types. A conflict asking for device-ownership confirmation stores the
 * returned device as the temporary device, which the next login attempt then sends.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.content.Context;
import android.util.Log;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.platform.comms.response.ResponseInfo;
import com.vallera.podifi.android.lib.resource.core.AccessTokenResource;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.core.DeviceResource;
import com.vallera.podifi.android.lib.resource.incentifi.LoginRegistrationErrorResource;
import com.vallera.podifi.android.sdk.message.LoginConsumerMessage;
import com.vallera.podifi.android.sdk.model.Consumer;

import java.util.Map;

public class LoginCommand extends BaseLoginRegisterCommand<LoginConsumerMessage>
{
    private static final String TAG = LoginCommand.class.getSimpleName();

    public LoginCommand(Context context,
                        ConsumerResource consumerResource,
                        PlatformClientUtils podifiClientUtils,
                        DatabaseHandler dbHandler)
    {
        super( context, consumerResource, podifiClientUtils, dbHandler, true );
    }

    public LoginCommand(Context context,
                        AccessTokenResource accessTokenResource,
                        PlatformClientUtils podifiClientUtils,
                        DatabaseHandler dbHandler)
    {
        super( context, accessTokenResource, podifiClientUtils, dbHandler, true );
    }

    @Override
    public Consumer onCall() throws Exception
    {
        // Within onCall the failure type stays FAILED. The finer failure types are sent from
        // onPodifiException and onConnectionFailure instead.
        LoginConsumerMessage.Type msgType = LoginConsumerMessage.Type.FAILED;

        Consumer user;

        if ( getConsumerResource() != null )
        {
            user = onHandleConsumerLogin( consumerRes );
        }
        else
        {
            user = onHandleAccessTokenLogin( accessTokenRes );
        }

        if ( user != null )
        {
            Log.d( TAG, "Got user:" + user + " with username:" + user.getUserName() );

            // If the platform returned a consumer that could not be stored, the login is treated
            // as failed: user is set to null, so FAILED is sent and null is returned.
            final boolean dbSuccess = dbHandler.setConsumer( user );
            if ( dbSuccess )
            {
                Log.d( TAG, "User saved successfully" );
            }
            else //could not save user
            {
                Log.w( TAG, "Could not save user in the database!" );
                user = null;
                msgType = LoginConsumerMessage.Type.FAILED;
            }
        }

        //Login is successful
        if ( user != null )
        {
            Log.d( TAG, "Sending message login done" );

            sendMessage( new LoginConsumerMessage( LoginConsumerMessage.Type.SUCCESS, user ) );

        }//user not null
        else
        {
            Log.d( TAG, "Sending message login result:" + msgType );

            sendMessage( new LoginConsumerMessage( msgType, null ) );
        }

        //remove temp data
        if ( dbHandler.getTempConsumerDevice() != null )
        {
            dbHandler.setTempConsumerDevice( null );
        }

        return user;
    }//onCall

    private ConsumerResource onHandleConsumerLogin(ConsumerResource consumerResource)
    {
        Log.d( TAG, "Podifi login" );

        //update device information
        //check if we have temp device
        final DeviceResource tempDevice = dbHandler.getTempConsumerDevice();
        // A stored temporary device overrides any device already on the resource. The default
        // device is used only when neither exists.
        if ( tempDevice != null )
        {
            consumerResource.setDevice( tempDevice );
        }
        else //set the default device resource if there is no dev set
        {
            if ( consumerResource.getDevice() == null )
            {
                consumerResource.setDevice( getDefaultDeviceResource() );
            }
        }//set default device resource

        // When no email was supplied, a fixed address is filled in so that the login request
        // always carries one.
        if ( consumerResource.getEmail() == null )
        {
            consumerResource.setEmail( "dummy-login-email@mail.example" );
        }

        // The platform answers with a ConsumerResource, which onCall treats as the logged-in
        // Consumer, or with null on failure.
        ConsumerResource user = podifiClientUtil.login( consumerRes );

        return user;
    }//onHandleConsumerLogin

    private ConsumerResource onHandleAccessTokenLogin(AccessTokenResource accessTokenResource)
    {
        Log.d( TAG, "Access token login:" + accessTokenResource );

        final DeviceResource tempDevice = dbHandler.getTempConsumerDevice();
        if ( tempDevice != null )
        {
            // Same device precedence as the consumer path: a stored temporary device first, then
            // the resource's own device, then the default.
            accessTokenResource.setDevice( tempDevice );
        }
        else //set the default device resource if there is no dev set
        {
            if ( accessTokenResource.getDevice() == null )
            {
                accessTokenResource.setDevice( getDefaultDeviceResource() );
            }
        }

        ConsumerResource user = podifiClientUtil.login( accessTokenResource );

        return user;
    }//onHandleAccessTokenLogin


    @Override
    protected void onPodifiException(ResponseInfo rpi)
    {
        LoginConsumerMessage.Type msgType = LoginConsumerMessage.Type.FAILED;

        Log.d( TAG, "Exception response info:" + rpi );
        switch (rpi.getStatusCode())
        {
            case NOT_FOUND:
            {
                msgType = LoginConsumerMessage.Type.FAILED;
            }
            break;
            case BAD_REQUEST:
            {
                msgType = LoginConsumerMessage.Type.FAILED;
            }
            break;
            case FORBIDDEN:
            case UNAUTHORIZED:
            {
                msgType = LoginConsumerMessage.Type.FAILED_INVALID_CREDENTIALS;
            }
            break;
            case CONFLICT:
            {
                // If the body cannot be parsed into an error resource, the result falls back to
                // plain FAILED.
                final LoginRegistrationErrorResource errorResource = parseErrorResponse( rpi );
                if ( errorResource != null )
                {
                    final Map<String, String> errorsMap = errorResource.getErrors();

                    Log.d( TAG, "Errors map:" + errorsMap );

                    //error codes: 30 device confirm needed, 10 ownership change not allowed, 40 invalid access token
                    if ( errorsMap.containsKey( ERROR_DEVICE_OWNERSHIP_CONFIRMATION_NEEDED ) )
                    {
                        msgType = LoginConsumerMessage.Type.FAILED_DEVICE_CONFIRM_NEEDED;

                        // The device awaiting confirmation comes from the consumer in the error
                        // body. Saving it as the temporary device makes the next login send it. If
                        // the save fails, the client gets plain FAILED, because a retry could not
                        // carry that device.
                        DeviceResource devResource = errorResource.getConsumer().getDevice();

                        //need confirmation
                        final boolean dbSuccess = dbHandler.setTempConsumerDevice( devResource );
                        if ( !dbSuccess )
                        {
                            msgType = LoginConsumerMessage.Type.FAILED;
                        }

                    }//device confirm needed
                    else if ( errorsMap.containsKey( ERROR_DEVICE_OWNERSHIP_CONFIRMATION_DISALLOWED ) )
                    {
                        msgType = LoginConsumerMessage.Type.FAILED_DEVICE_OWNERSHIP_CHANGE_NOT_ALLOWED;
                    }
                    else if ( errorsMap.containsKey( ERROR_INVALID_ACCESS_TOKEN ) )
                    {
                        msgType = LoginConsumerMessage.Type.FAILED_INVALID_ACCESS_TOKEN;
                    }
                    else //some other error
                    {
                        Log.d( TAG, "Cannot see recognized error code in errors map, falling back to standard error, map:" + errorsMap );
                        msgType = LoginConsumerMessage.Type.FAILED; //standard error
                    }

                }//conflict response resource != null
                else //no error resource
                {
                    Log.w( TAG, "Response resource failed parsing or no errors element!" );
                    msgType = LoginConsumerMessage.Type.FAILED;
                }
            }
            break;
            default:
            {
                Log.d( TAG, "Unhandled status code type:" + rpi.getStatusCode() );
                msgType = LoginConsumerMessage.Type.FAILED;
            }
            break;
        }//switch status code

        sendMessage( new LoginConsumerMessage( msgType, null ) );
    }//onPodifiException

    @Override
    protected void onConnectionFailure()
    {
        // Uses its own type so that a client can tell a missing connection apart from other
        // failures.
        sendMessage( new LoginConsumerMessage( LoginConsumerMessage.Type.FAILED_NO_CONNECTION, null ) );
    }//onConnectionFailure

    @Override
    protected void onFailure()
    {
        sendMessage( new LoginConsumerMessage( LoginConsumerMessage.Type.FAILED, null ) );
    }

}//class LoginCommand
