/*
 * Holds the state of one stored process run, shared between ExecuteSPCommon and its caller: the
 * session, the metadata and service objects, the execution, the one-way flag and the timeout
 * timer. destroyAll releases the execution, then the service object, then drops the session. Each
 * destroy clears its field only after a successful call, so a failing destroy leaves the reference
 * in place for a retry.
 */
package com.ralnoro.web.services;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.util.Timer;

/**
 * ExecutionBag contains all information related to a particular Stored Process execution.
 */
public class ExecutionBag
{
    private SessionContextInterface _sessionContext;
    private StoredProcessInterface _storedProcessSmartObject;
    private StoredProcess2Interface _storedProcess;
    private Execution2Interface _execution;
    /**
     * When true, ExecuteSPCommon returns right after starting the run, without waiting or checking
     * any result.
     */
    private boolean _isOneWay;
    /**
     * Set only when a positive timeout was configured; nothing in this class cancels it.
     */
    private Timer _timer;

    public SessionContextInterface getSessionContext()
    {
        return _sessionContext;
    }

    public void setSessionContext( SessionContextInterface sessionContext )
    {
        _sessionContext = sessionContext;
    }

    public StoredProcessInterface getStoredProcessSmartObject()
    {
        return _storedProcessSmartObject;
    }

    public void setStoredProcessSmartObject( StoredProcessInterface storedProcessSmartObject )
    {
        _storedProcessSmartObject = storedProcessSmartObject;
    }

    public StoredProcess2Interface getStoredProcessServiceObject()
    {
        return _storedProcess;
    }

    public void setStoredProcessServiceObject( StoredProcess2Interface storedProcess )
    {
        _storedProcess = storedProcess;
    }

    public Execution2Interface getExecutionObject()
    {
        return _execution;
    }

    public void setExecutionObject( Execution2Interface execution )
    {
        _execution = execution;
    }

    public void setOneWay( boolean isOneWay )
    {
        _isOneWay = isOneWay;
    }

    public boolean isOneWay()
    {
        return _isOneWay;
    }

    public void setTimer( Timer timer )
    {
        _timer = timer;
    }

    public Timer getTimer()
    {
        return _timer;
    }

    /**
     * Errors from destroy are printed, not thrown. The field then stays set, so a later call tries
     * again.
     */
    public void destroyExecutionObject()
    {
        if ( _execution != null )
        {
            try
            {
                _execution.destroy();
                _execution = null;
            }
            catch ( Throwable t )
            {
                t.printStackTrace();
            }
        }
    }

    public void destroyStoredProcessServiceObject()
    {
        if ( _storedProcess != null )
        {
            try
            {
                _storedProcess.destroy();
                _storedProcess = null;
            }
            catch ( Throwable t )
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Only drops the reference. The session may still be logged off by the service object's
     * destroy, since ExecuteSPCommon allows that through setSessionFreedOnDestroy(true).
     */
    public void destroySessionContextObject()
    {
        _sessionContext = null;
    }

    /**
     * The execution is destroyed before the service object that created it.
     */
    public void destroyAll()
    {
        destroyExecutionObject();
        destroyStoredProcessServiceObject();
        destroySessionContextObject();
    }
}
