/*
 * Runs a stored process for a web-service call and turns its outcome into WSException faults. The
 * entity-key overload first fills the ExecutionBag with the metadata smart object and service
 * object, then hands off to the main overload. That overload checks that every declared stream,
 * source table and target table was supplied, then sets parameters and data tables and starts the
 * run. Each requested output stream is fed by its own Streamer thread, and an optional
 * ExecutionTimeoutTask aborts the run after MaxSTPExecTime seconds. Unless the bag is one-way, the
 * calling thread waits and turns an abort, a failed status, an unaccepted non-zero SYSCC or a
 * non-XML _WEBOUT into faults.
 */
package com.ralnoro.web.services;

import com.ralnoro.io.InputStreamHeaderInterface;
import com.ralnoro.io.OutputStreamHeaderInterface;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.ExecutionException;
import com.ralnoro.services.storedprocess.OutputParameterInterface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.DataTable;
import com.ralnoro.services.storedprocess.metadata.GenericStream;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.web.services.maker.SourceTable;
import com.ralnoro.web.services.maker.TargetTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ExecuteSPCommon
{
    /**
     * Metadata lookup service, used only by the entity-key overload to fetch the stored process
     * definition.
     */
    private InformationServiceInterface _informationService;
    /**
     * Read on every run for MaxSTPExecTime, AcceptSysccList and IncludeSASLogInFault. A missing
     * key leaves its default: no timeout, no accepted codes, no log in the fault.
     */
    private Properties _configProps;

    private static final Logger LOG = Logger.getLogger( ExecuteSPCommon.class );
    /**
     * Localized message formats for every WSException text built in this class.
     */
    private static final ResourceBundle rb = RBHelper.getBundle( ExecuteSPCommon.class );

    /**
     * Both arguments are stored as given. configProps must be non-null because every run reads it
     * for the timeout key.
     */
    public ExecuteSPCommon( Properties configProps, InformationServiceInterface informationService )
    {
        _configProps = configProps;
        _informationService = informationService;
    }

    /**
     * Entry point when the caller has only a metadata key. It fills the bag's smart object and
     * service object if needed, then delegates to the six-argument overload with the same maps and
     * flag.
     */
    public void execute( ExecutionBag executionBag,
                         String entityKey,
                         Map<String,Object> parameterMap,
                         Map<String,OutputStreamerInterface> streamMap,
                         boolean isXMLAStreamReturned,
                         Map<String,SourceTable> sourceTableMap,
                         Map<String,TargetTable> targetTableMap ) throws WSException
    {
        if ( executionBag == null )
            throw new IllegalArgumentException( "ExecutionBag must be specified." );

        // The lookup runs only when the bag has no service object yet. A reused bag keeps its
        // earlier objects, and entityKey is then ignored.
        if ( executionBag.getStoredProcessServiceObject() == null )
        {
            SessionContextInterface sessionCtx = executionBag.getSessionContext();
            if ( sessionCtx == null )
                throw new IllegalArgumentException( "SessionContext must be included within the executionBag." );

            // Remote and service failures from the lookup are captured here and rethrown below as
            // one WSException carrying the cause.
            Exception ex = null;
            try
            {
                UserContextInterface userCtx = sessionCtx.getUserContext();

                // The fetched entity is cast to the stored process metadata type, so a key that
                // names another kind of entity fails with ClassCastException rather than
                // WSException.
                StoredProcessInterface spm = ( StoredProcessInterface )_informationService.fetchEntityByKey( userCtx, entityKey );
                if ( spm == null )
                    throw new WSException( MessageFormat.format( rb.getString( "ExecuteSPCommon.entityKey.fetch.failed.ex.fmt.txt" ), entityKey.toString() ) );
                // The smart object is stored before the service object is created, so the bag
                // holds it even if newServiceObject fails.
                executionBag.setStoredProcessSmartObject( spm );

                StoredProcess2Interface sp = ( StoredProcess2Interface )spm.newServiceObject();
                executionBag.setStoredProcessServiceObject( sp );
            }
            catch ( RemoteException e ) { ex = e; }
            catch ( ServiceException e ) { ex = e; }
            if ( ex != null )
                throw new WSException( rb.getString( "ExecuteSPCommon.serviceObject.failed.ex.txt" ), ex );
        }

        // Both bag fields are set by this point, which the overload requires.
        execute( executionBag, parameterMap, streamMap, isXMLAStreamReturned, sourceTableMap, targetTableMap );
    }

    /**
     * Runs the stored process already held in the bag. The bag, its smart object and its service
     * object must be non-null. All four maps must also be non-null, because each is read without a
     * check. parameterMap is changed in place by the encoding default.
     */
    public void execute( ExecutionBag executionBag,
                         Map<String,Object> parameterMap,
                         Map<String,OutputStreamerInterface> streamMap,
                         boolean isXMLAStreamReturned,
                         Map<String,SourceTable> sourceTableMap,
                         Map<String,TargetTable> targetTableMap ) throws WSException
    {
        if ( executionBag == null )
            throw new IllegalArgumentException( "ExecutionBag must be specified." );

        StoredProcessInterface spm = executionBag.getStoredProcessSmartObject();
        if ( spm == null )
            throw new IllegalArgumentException( "Storedprocess smart object must be included within the executionBag." );

        StoredProcess2Interface sp = executionBag.getStoredProcessServiceObject();
        if ( sp == null )
            throw new IllegalArgumentException( "Storedprocess service object must be included within the executionBag." );

        // Validate that there are values for each stream which is expected.
        try
        {
            // Each data source declared in the metadata must appear in streamMap under its
            // fileref. Extra entries are not flagged here, and every streamMap key is later opened
            // as an output stream.
            List<GenericStream> streams = Util.getDataSources( spm );
            for ( GenericStream stream : streams )
            {
                if ( !streamMap.containsKey( stream.getFileref() ) )
                {
                    WSException e = new WSException( MessageFormat.format( rb.getString( "ExecuteSPCommon.missing.stream.ex.fmt.txt" ), stream.getFileref() ) );
                    // Code 2000 with a client fault marks a bad request. Parameter and
                    // prompt-value failures below get the same classification.
                    e.setErrorCode( 2000 );
                    e.setClientFault( true );
                    throw e;
                }
            }

            // Source and target tables are matched by parameter name, not by table name.
            List<DataTable> sourceTables = Util.getSourceTables( spm );
            for ( DataTable table : sourceTables )
            {
                if ( !sourceTableMap.containsKey( table.getParameterName() ) )
                {
                    WSException e = new WSException( MessageFormat.format( rb.getString( "ExecuteSPCommon.missing.sourceTable.ex.fmt.txt" ), table.getParameterName() ) );
                    e.setErrorCode( 2000 );
                    e.setClientFault( true );
                    throw e;
                }
            }

            List<DataTable> targetTables = Util.getTargetTables( spm );
            for ( DataTable table : targetTables )
            {
                if ( !targetTableMap.containsKey( table.getParameterName() ) )
                {
                    WSException e = new WSException( MessageFormat.format( rb.getString( "ExecuteSPCommon.missing.targetTable.ex.fmt.txt" ), table.getParameterName() ) );
                    e.setErrorCode( 2000 );
                    e.setClientFault( true );
                    throw e;
                }
            }
        }
        catch ( RemoteException re )
        {
            // This is unexpected.  Just log a warning.
            LOG.warn( "Encountered remote exception obtaining streams", re );
        }
        catch ( ServiceException se )
        {
            // This is unexpected.  Just log a warning.
            LOG.warn( "Encountered service exception obtaining streams", se );
        }

        // Collects checked failures from setup, execution and result reading. They are wrapped
        // once at the end with the stored process name.
        Exception ex = null;
        try
        {
            // The encoding defaults to UTF-8 only when the caller did not set _encoding. The
            // default is written into the caller's map.
            if ( !parameterMap.containsKey( "_encoding" ) )
                parameterMap.put( "_encoding", "UTF-8" );
            // setParameterValues reports problems per parameter in a map instead of throwing. Only
            // the first error in the map's iteration order becomes the cause, so two bad
            // parameters yield one fault.
            Map<String,Exception> errors = sp.setParameterValues( parameterMap );
            if ( errors.size() > 0 )
            {
                Exception exception = errors.values().iterator().next();
                WSException e = new WSException( rb.getString( "ExecuteSPCommon.parameter.validation.failed.ex.txt" ), exception );
                e.setErrorCode( 2000 );
                e.setClientFault( true );
                throw e;
            }
            // An InvalidPromptValueException thrown here is caught below and still classified as
            // code 2000 with a client fault.
            sp.validatePromptValues();

            for ( SourceTable table : sourceTableMap.values() )
            {
                // Client tables are passed as an input stream together with their XML libname
                // options. The others point at a server-side library and member.
                if ( table.isClientTable() )
                    sp.setInputDataTable( table.getTablename(), table.getInputStream(), table.getMembername(), table.getXmlLibnameOptions() );
                else
                    sp.setInputDataTable( table.getTablename(), table.getLibname(), table.getMembername() );
            }

            for ( TargetTable table : targetTableMap.values() )
            {
                if ( table.isClientTable() )
                {
                    String xmlLibnameOptions = table.getXmlLibnameOptions();

                    // Appends an encoding option unless one is already present, matched
                    // case-insensitively. For example, "xmlmap=m" becomes "xmlmap=m
                    // xmlencoding='utf-8'", null becomes " xmlencoding='utf-8'" with a leading
                    // space, and "XMLEncoding='latin1'" is left unchanged.
                    boolean insertXmlEncodingOption = true;
                    if ( table.getXmlLibnameOptions() != null )
                    {
                        String xmlLibnameOptions_lowerCase = table.getXmlLibnameOptions().toLowerCase();
                        if ( xmlLibnameOptions_lowerCase.contains( "xmlencoding" ) )
                            insertXmlEncodingOption = false;
                    }
                    if ( insertXmlEncodingOption )
                    {
                        if ( xmlLibnameOptions == null )
                            xmlLibnameOptions = "";
                        xmlLibnameOptions = xmlLibnameOptions.concat( " xmlencoding='utf-8'" );
                    }

                    sp.setOutputDataTable( table.getTablename(), table.getOutputStream(), table.getMembername(), xmlLibnameOptions );
                }
                else
                    sp.setOutputDataTable( table.getTablename(), table.getLibname(), table.getMembername() );
            }

            /* Specifying "true" here states that it is acceptable to log off the SessionContext when the Stored Process
            Execution object is later destroyed.
            */

            sp.setSessionFreedOnDestroy( true );
            // The execution is stored in the bag right away, so the caller can still destroy it if
            // any later step throws.
            Execution2Interface execution = sp.execute( false, null, false, null );
            executionBag.setExecutionObject( execution );

            // Launch threads for outputting any available streams.
            for ( String streamName : streamMap.keySet() )
            {
                // Every key in streamMap is opened, not only the declared data sources.
                OutputStream outputStream = execution.getOutputStream( streamName );
                OutputStreamHeaderInterface outputStreamHeader = execution.getOutputStreamHeader( streamName );

                // Launch a new thread for handling the stream outputs.
                Thread t = new Thread( new Streamer( outputStream, streamMap.get( streamName ), outputStreamHeader ) );
                // The streamer threads are never joined, so writing can still be in progress when
                // this method returns or throws.
                t.start();
            }

            // Grab any timeout value.
            int timeout = 0;
            // MaxSTPExecTime is in seconds. A missing, non-numeric, zero or negative value means
            // no timeout.
            if ( _configProps.containsKey( "MaxSTPExecTime" ) )
            {
                String strTimeout = _configProps.getProperty( "MaxSTPExecTime" );
                try { timeout = Integer.parseInt( strTimeout ); }
                catch ( NumberFormatException nfe ) { }
            }

            // Schedule a timeout task if necessary.
            Timer timer = null;
            if ( timeout > 0 )
            {
                // Timer(true) runs on a daemon thread. The abort is scheduled at now plus timeout
                // times 1000 ms, so a value of 90 aborts 90000 ms after this point.
                timer = new Timer( true );
                Calendar calendar = Calendar.getInstance();
                calendar.add( Calendar.MILLISECOND, timeout * 1000 );
                timer.schedule( new ExecutionTimeoutTask( execution ), calendar.getTime() );
                // The timer is kept in the bag. In one-way mode nothing in this method cancels it,
                // so it still fires after the limit.
                executionBag.setTimer( timer );
            }

            // If a oneway operation, don't wait for completion.
            if ( !executionBag.isOneWay() )
            {
                // syscc stays 0 and sysmsg stays empty when SYSCC and SYSMSG are not read, and 0
                // counts as success below.
                int syscc = 0;
                String sysmsg = "";

                // Wait for execution to complete.
                try
                {
                    // Blocks the calling thread. The timer is cancelled only after a normal
                    // return, so an abort can no longer fire once the run has finished.
                    execution.waitForCompletion();
                    if ( timer != null )
                        timer.cancel();
                }
                catch ( InterruptedException ie )
                {
                    // An interrupt while waiting maps to code 5000, using the same message as an
                    // aborted run.
                    WSException e = new WSException( rb.getString( "ExecuteSPCommon.execution.interrupted.ex.txt" ) );
                    e.setErrorCode( 5000 );
                    throw e;
                }

                // Was the execution properly completed?
                int status = execution.getStatus();
                // An aborted status gets the same message and code 5000 as an interrupt.
                if ( status == Execution2Interface.STATUS_ABORTED )
                {
                    WSException e = new WSException( rb.getString( "ExecuteSPCommon.execution.interrupted.ex.txt" ) );
                    e.setErrorCode( 5000 );
                    throw e;
                }

                // Any other status besides completed writes the execution log as a warning,
                // ignoring any failure to read it. It then throws with the status number and the
                // execution's exceptions attached, and sets no error code.
                if ( status != Execution2Interface.STATUS_COMPLETED )
                {
                    try
                    {
                        String saslog = execution.readSASLog( 1, -1 );
                        LOG.warn( saslog );
                    }
                    catch ( Throwable t ) { }

                    WSException e = new WSException( MessageFormat.format( rb.getString( "ExecuteSPCommon.sas.completedWithExceptions.ex.fmt.txt" ), new Integer( status ) ) );
                    e.setExceptions( execution.getExceptions() );
                    throw e;
                }

                // Grab the output parameter containing the execution's condition code.
                boolean is92WorkspaceServer = Util.is92WorkspaceServer( spm );
                // When Util.is92WorkspaceServer reports true, SYSCC and SYSMSG are not read, so
                // the code check below never fails for that server.
                if ( !is92WorkspaceServer )
                {
                    OutputParameterInterface outputParm = execution.getOutputParameter( "SYSCC" );
                    if ( outputParm != null )
                    {
                        // A non-numeric SYSCC leaves syscc at 0, which is treated as success.
                        try { syscc = Integer.parseInt( outputParm.getStringValue() ); }
                        catch ( NumberFormatException nfe ) { }
                    }
                    outputParm = execution.getOutputParameter( "SYSMSG" );
                    if ( outputParm != null )
                        sysmsg = outputParm.getStringValue();
                }

                boolean bAcceptable = false;
                if ( syscc != 0 )
                {
                    // Obtain any acceptable codes from the configuration file.
                    String acceptable_syscc_list = null;
                    if ( _configProps.containsKey( "AcceptSysccList" ) )
                        acceptable_syscc_list = _configProps.getProperty( "AcceptSysccList" );

                    // Scan the syscc list, looking for matches.
                    if ( acceptable_syscc_list != null && acceptable_syscc_list.length() != 0 )
                    {
                        // AcceptSysccList is comma separated, and each token is either an exact
                        // code or an inclusive lo-hi range. With "4,8-12" and syscc 10, "4" parses
                        // but does not match; "8-12" fails the first parse, splits into 8 and 12,
                        // and 10 falls in range. Tokens are not trimmed, so " 4" fails both parses
                        // and is skipped.
                        StringTokenizer tokenizer = new StringTokenizer( acceptable_syscc_list, "," );
                        while ( tokenizer.hasMoreTokens() )
                        {
                            String token = tokenizer.nextToken();
                            try
                            {
                                // Specific acceptable syscc
                                int acceptable_syscc = Integer.parseInt( token );
                                if ( syscc == acceptable_syscc )
                                {
                                    bAcceptable = true;
                                    break;
                                }
                            }
                            catch ( NumberFormatException nfe )
                            {
                                // The token is split at the first hyphen. A token that fails to
                                // parse and has no hyphen is ignored.
                                int index = token.indexOf( '-' );
                                if ( index != -1 )
                                {
                                    // Range of acceptable syscc
                                    String lower = token.substring( 0, index );
                                    String upper = token.substring( index + 1 );

                                    try
                                    {
                                        int acceptable_syscc_lower = Integer.parseInt( lower );
                                        int acceptable_syscc_upper = Integer.parseInt( upper );

                                        if ( syscc >= acceptable_syscc_lower && syscc <= acceptable_syscc_upper )
                                        {
                                            bAcceptable = true;
                                            break;
                                        }
                                    }
                                    catch ( NumberFormatException e ) { }
                                }
                            }
                        }
                    }

                    // The message is built in both cases; an accepted non-zero code is only logged
                    // as a warning.
                    String msg = MessageFormat.format( rb.getString( "ExecuteSPCommon.sas.completedWithNonZeroCC.ex.fmt.txt" ), new Integer( syscc ), sysmsg );

                    if ( !bAcceptable )
                    {
                        LOG.error( msg );
                        String saslog = null;
                        try
                        {
                            // saslog stays null if reading the log fails, and that null is what
                            // gets attached to the fault below.
                            saslog = execution.readSASLog( 1, -1 );
                            LOG.warn( saslog );
                        }
                        catch ( Throwable t ) { }
                        WSException e = new WSException( msg );
                        // Code 3000 marks a non-zero condition code that is not in the accepted
                        // list.
                        e.setErrorCode( 3000 );

                        // The log is attached only when IncludeSASLogInFault parses as true,
                        // ignoring case. Any other value, or a missing key, leaves it out.
                        if ( _configProps.containsKey( "IncludeSASLogInFault" ) )
                        {
                            String sIncludeSASLogInFault = _configProps.getProperty( "IncludeSASLogInFault" );
                            boolean isIncludeSASLogInFault = Boolean.parseBoolean( sIncludeSASLogInFault );
                            if ( isIncludeSASLogInFault )
                                e.setSASLog( saslog );
                        }

                        throw e;
                    }
                    else // log it as a warning
                        LOG.warn( msg );
                }

                // At debug level the full log is read and logged again, even after a successful
                // run.
                if ( LOG.isDebugEnabled() )
                {
                    try
                    {
                        String saslog = execution.readSASLog( 1, -1 );
                        LOG.debug( saslog );
                    }
                    catch ( Throwable t ) { }
                }

                // Verify that the stream is xml if XMLA requested it.
                if ( isXMLAStreamReturned )
                {
                    // The XML check applies only when _WEBOUT exists and already has bytes
                    // available; a missing or empty stream passes.
                    InputStream resultStream = execution.getInputStream( "_WEBOUT" );
                    if ( resultStream != null && resultStream.available() > 0 )
                    {
                        InputStreamHeaderInterface header = execution.getInputStreamHeader( "_WEBOUT" );

                        // Grab Content-type header if present.
                        Map<String,String> headers = header.getHeaders();
                        String contentType = "";
                        // The header name is matched ignoring case, and the first match wins. With
                        // no such header, contentType stays empty and the check below fails.
                        for ( Iterator<String> headersIter = headers.keySet().iterator(); headersIter.hasNext(); )
                        {
                            String key = headersIter.next();
                            if ( key.equalsIgnoreCase( "Content-type" ) )
                            {
                                contentType = headers.get( key );
                                break;
                            }
                        }

                        boolean isXMLType = false;
                        // The content type is split on ';' and each piece is compared to text/xml
                        // ignoring case. "text/xml; charset=utf-8" matches through its first
                        // piece, but " text/xml" with a leading space does not.
                        StringTokenizer tokenizer = new StringTokenizer( contentType, ";" );
                        while ( tokenizer.hasMoreTokens() )
                        {
                            String token = tokenizer.nextToken();
                            if ( token.equalsIgnoreCase( "text/xml" ) )
                            {
                                isXMLType = true;
                                break;
                            }
                        }

                        // This fault gets no error code and no client flag.
                        if ( !isXMLType )
                            throw new WSException( MessageFormat.format( rb.getString( "ExecuteSPCommon.received.unexpected.contentType.ex.fmt.txt" ), contentType ) );
                    }
                }
            }
        }
        catch ( RemoteException e ) { ex = e; }
        catch ( ServiceException e ) { ex = e; }
        catch ( ExecutionException e ) { ex = e; }
        catch ( IOException e ) { ex = e; }
        catch ( InvalidPromptValueException e ) { ex = e; }

        // Wraps the captured failure with the stored process name, or "unknown" if getName fails
        // remotely. Only prompt-value failures get code 2000 with a client fault.
        if ( ex != null )
        {
            String spName = "unknown";
            try { spName = sp.getName(); }
            catch ( RemoteException e ) { }
            WSException e = new WSException( MessageFormat.format( rb.getString( "ExecuteSPCommon.execution.ex.fmt.txt" ), spName ), ex );
            if ( ex instanceof InvalidPromptValueException )
            {
                e.setErrorCode( 2000 );
                e.setClientFault( true );
            }
            throw e;
        }
    }

    /**
     * Simple timertask for aborting execution
     */
    private class ExecutionTimeoutTask extends TimerTask
    {
        Execution2Interface _execution;

        ExecutionTimeoutTask( Execution2Interface execution )
        {
            _execution = execution;
        }

        /**
         * Runs once on the timer thread. Remote and service failures from abort are swallowed, so
         * a failed abort is not reported.
         */
        public void run()
        {
            try { _execution.abort(); }
            catch ( RemoteException e ) { }
            catch ( ServiceException e ) { }
        }
    }

    /**
     * Passes one named output stream of the execution, with its header, to the caller's
     * OutputStreamerInterface on its own thread.
     */
    private class Streamer implements Runnable
    {
        OutputStream _outputStream;
        OutputStreamerInterface _outputStreamer;
        OutputStreamHeaderInterface _outputStreamHeader;

        Streamer( OutputStream outputStream, OutputStreamerInterface outputStreamer, OutputStreamHeaderInterface outputStreamHeader )
        {
            _outputStream = outputStream;
            _outputStreamer = outputStreamer;
            _outputStreamHeader = outputStreamHeader;
        }

        public void run()
        {
            // Set the Content-Type for the stream if it was expressly set.
            String contentType = _outputStreamer.getContentType();
            // The header is set only when the streamer supplies a content type. A failure to set
            // it is printed, and streaming goes on.
            if ( ( contentType != null ) )
            {
                try { _outputStreamHeader.setHeader( "Content-type", contentType ); }
                catch ( IOException e ) { e.printStackTrace(); }
            }

            // Runs after the header step, so a content type is set before any output is written.
            _outputStreamer.stream( _outputStream );
        }
    }
}
