package com.ralnoro.web.services.maker;

import com.ralnoro.MissingValues;
import com.ralnoro.io.InputStreamHeaderInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.publish.ResultPackageInterface;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.OutputParameterInterface;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;
import com.ralnoro.util.transforms.ObjectToStringTransform;
import com.ralnoro.web.services.ByteBackedDataTarget;
import com.ralnoro.web.services.ExecuteSPCommon;
import com.ralnoro.web.services.ExecutionBag;
import com.ralnoro.web.services.RBHelper;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.WSException;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Runs a stored process through ExecuteSPCommon and builds the response. The ExecutionBag holds
 * the execution and session. It is destroyed here on error, by the simple execute, or by the
 * one-way cleanup thread. Otherwise the caller of the complex execute must destroy it.
 */
public class ExecuteSP implements ExecuteSPInterface {

    private static final Logger LOG = Logger.getLogger(ExecuteSP.class);
    private static ResourceBundle rb = RBHelper.getBundle(ExecuteSP.class);
    private InformationServiceInterface informationService;

    public void setInformationService(InformationServiceInterface informationService) {
        this.informationService = informationService;
    }

    @Override
    public SimpleStoredProcessResults execute(String serviceName, String serviceNamespace, SPMetadata spMetadata, SimpleStoredProcessInput storedProcess, SecurityContextHelper securityContextHelper, Properties configProps)
            throws WSException {
        // Only the input parameters are carried over, so the simple form sets no input data
        // tables, output data tables or data sources of its own.
        ComplexStoredProcessInput complexInput = new ComplexStoredProcessInput();
        complexInput.setInputParameters(storedProcess.getInputParameters());
        ComplexStoredProcessResults results = execute(serviceName, serviceNamespace, spMetadata, complexInput, securityContextHelper, configProps);
        SimpleStoredProcessResults simpleResults = new SimpleStoredProcessResults();
        simpleResults.setOutputParameters(results.getOutputParameters());
        // The output parameters have been copied into the simple results,
        // so release the execution and the session.
        if (!results.getExecutionBag().isOneWay()) {
            // One-way bags are not destroyed here, because the cleanup thread started by the
            // complex execute destroys them once the run completes.
            results.getExecutionBag().destroyAll();
        }
        return simpleResults;
    }

    @Override
    public ComplexStoredProcessResults execute(String serviceName, String serviceNamespace, SPMetadata spMetadata, ComplexStoredProcessInput storedProcess, SecurityContextHelper securityContextHelper, Properties configProps)
            throws WSException {
        //
        // The ExecutionBag keeps a reference to the Execution and Session
        // objects
        // and will be associated with the ComplexStoredProcessResults
        // object.
        ExecutionBag executionBag = new ExecutionBag();
        // The bag is attached to the results before the try, so the finally block can destroy it
        // whatever step fails.
        executionBag.setSessionContext(securityContextHelper.getSessionContext());
        ComplexStoredProcessResults results = new ComplexStoredProcessResults();
        results.setExecutionBag(executionBag);

        // Every exception from the try ends up here. The finally block destroys the bag and
        // rethrows it as a WSException.
        Exception ex = null;
        try {
            //
            // Extract the input and output datatables and parameter name,
            // value
            // pairs into HashMaps for ease of use in the call to
            // ExecuteSPCommon.execute()
            //
            Map<String, Object> parameterMap = new HashMap<String, Object>(spMetadata.getInputParameters().size());

            if (spMetadata.isXMLAKeywordPresent()) {
                // If the _XMLA keyword is present in the stored process, then we default to setting _XMLSCHEMA=Data.
                //
                // This behavior can be overridden by the client if the _XMLSCHEMA parameter is explicitly set in the input
                // parameter map.
                parameterMap.put("_XMLSCHEMA", "Data");
            }

            // Client parameters go in after the _XMLSCHEMA default, so an explicit client value
            // replaces it. Moving the default below this loop would override the client.
            for (Map.Entry<String, ParameterValue> entry : storedProcess.getInputParameters().entrySet()) {
                parameterMap.put(entry.getKey(), entry.getValue().getValue());
            }
            Map<String, SourceTable> sourceTableMap = new HashMap<String, SourceTable>(storedProcess.getInputDataTables().size());
            Map<String, TargetTable> targetTableMap = new HashMap<String, TargetTable>(storedProcess.getOutputDataTables().size());
            for (SourceTable table : storedProcess.getInputDataTables()) {
                // Tables with the same name collapse to one entry, and the last one wins.
                sourceTableMap.put(table.getTablename(), table);
            }

            // One client target table is enough to make the request wait for results rather than
            // run one-way.
            boolean isTableOutput = false;
            for (TargetTable table : storedProcess.getOutputDataTables()) {
                targetTableMap.put(table.getTablename(), table);
                if (table.isClientTable()) {
                    isTableOutput = true;
                }
            }
            // values() is a live view of targetTableMap. That same map is passed to
            // executorCommon.execute below.
            results.setOutDataTables(targetTableMap.values());

            if (LOG.isDebugEnabled()) {
                LOG.debug("Executing stored process " + spMetadata.getEntityKey());
            }

            //
            // If stored process has no product capabilities, mark this as a
            // one-way request (nothing to wait for).
            //
            if (spMetadata.getOutputParameters().size() == 0 && spMetadata.getOutputStreams().size() == 0 && !spMetadata.isStreamCapable() && !spMetadata.isPackageCapable() && !isTableOutput) {
                // One-way needs every condition at once: no output parameters, no output streams,
                // no stream or package capability, and no client table.
                executionBag.setOneWay(true);
            }

            ExecuteSPCommon executorCommon = new ExecuteSPCommon(configProps, informationService);

            // The bag's execution object is read right after this call.
            executorCommon.execute(executionBag, spMetadata.getEntityKey(), parameterMap, storedProcess.getDataSources(), spMetadata.isXMLAKeywordPresent(), sourceTableMap, targetTableMap);

            Execution2Interface execution = executionBag.getExecutionObject();

            if (executionBag.isOneWay()) {
                //
                // start one-way cleanup thread
                //
                Thread t = new Thread(new OneWayExecutionCleanupRunnable(serviceName, spMetadata.getOperationName(), executionBag));
                // The thread is not joined, so the request returns at once. From here on the
                // thread alone destroys the bag.
                t.start();
            } else {
                //
                // Result are available, construct response
                //
                if (LOG.isDebugEnabled()) {
                    // Read the SAS log for debug purposes
                    try {
                        // Any Throwable is swallowed so that debug logging can never fail a
                        // request that has already run.
                        String saslog = executionBag.getExecutionObject().readSASLog(1, -1);
                        LOG.debug(saslog);
                    } catch (Throwable t) {
                        // Do not allow logging to break the execution.
                    }
                }

                //
                // output parameters
                //
                if (spMetadata.getOutputParameters().size() > 0) {
                    // The map is set on the results before it is filled. Entries added below are
                    // seen through the same reference.
                    Map<String, String> outputParameters = new HashMap<String, String>(spMetadata.getOutputParameters().size());

                    //
                    // Add output parameters to results.
                    //
                    results.setOutputParameters(outputParameters);

                    //
                    // Extract output parameters from execution.
                    //
                    for (OutputParameter def : spMetadata.getOutputParameters()) {
                        OutputParameterInterface parm = execution.getOutputParameter(def.getName());
                        // A parameter the execution does not return is left out of the map, not
                        // sent as an empty string.
                        if (parm != null) {
                            if (!parm.isTypedValueValid()) {
                                WSException wse = new WSException(MessageFormat.format(rb.getString("ExecuteSP.output.parameter.invalid.type.ex.fmt.txt"), def.getName()));
                                // This WSException is caught below, where the bag is destroyed and
                                // the exception is rethrown unchanged, keeping this error code.
                                wse.setErrorCode(3000);
                                throw wse;
                            }
                            // A null string value is sent as "".
                            String parmValue = "";
                            if (parm.getStringValue() != null) {
                                parmValue = parm.getStringValue();
                            }

                            Object typedValue = parm.getTypedValue();
                            // A MissingValues typed value overrides the string value, so a
                            // specific missing code is returned instead of a plain ".".
                            if (typedValue instanceof MissingValues) {
                                // For the case where string value is not a
                                // MissingValues String but the Object is a
                                // MissingValues object. Goal is to have the
                                // value that is returned to be .A or .B rather
                                // than the generic ".".
                                parmValue = (String) ObjectToStringTransform.defaultInstance.transform(typedValue);
                            } else if (parm.getType().equals("TimeStamp")) {
                                // A TimeStamp whose typed value is not a Date keeps its string
                                // value. A Date at epoch 0 becomes "1970-01-01T00:00:00", with no
                                // zone suffix and no milliseconds.
                                if (typedValue instanceof java.util.Date) {
                                    Date date = (Date) typedValue;
                                    // SimpleDateFormat is not thread-safe, so a new one is created
                                    // for each parameter.
                                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                                    // Timestamps are formatted in UTC.
                                    TimeZone utc_tz = TimeZone.getTimeZone("UTC");
                                    dateFormatter.setTimeZone(utc_tz);
                                    parmValue = dateFormatter.format(date);
                                }
                            } else if (parm.getType().equals("Integer") && (typedValue != null)) {
                                // An Integer with a null typed value keeps its string value.
                                parmValue = typedValue.toString();
                            }
                            outputParameters.put(def.getName(), parmValue);

                        }
                    }
                } // End output parameters

                //
                // results package
                //
                if (spMetadata.isPackageCapable()) {
                    ResultPackageInterface resultPackage = execution.getResultPackage();
                    // With no package, the result package is left unset and no error is raised.
                    if (resultPackage != null) {
                        results.setResultPackage(resultPackage);
                    }
                }

                //
                // streams
                //
                if (spMetadata.getOutputStreams().size() > 0 || (spMetadata.isStreamCapable() && !spMetadata.isPackageCapable())) {
                    // _WEBOUT is read only when the process is stream capable and not package
                    // capable. Named output streams below are read in every case.
                    if (spMetadata.isStreamCapable() && !spMetadata.isPackageCapable()) {
                        // If the Stored Process has the _WEBOUT stream
                        // capability
                        // defined AND does not have a package capability we
                        // populate
                        // the _WEBOUT stream output. If both stream and
                        // package
                        // output are present we only output the package.
                        InputStream resultStream = execution.getInputStream("_WEBOUT");
                        try {
                            // A stream that reports no available bytes produces no data target at
                            // all.
                            if (resultStream != null && resultStream.available() > 0) {
                                ByteBackedDataTarget dataTarget = new ByteBackedDataTarget("_WEBOUT");

                                // Set the content type, if provided
                                InputStreamHeaderInterface header = execution.getInputStreamHeader("_WEBOUT");
                                Map<String, String> headers = header.getHeaders();
                                String contentType = null;
                                for (Iterator<String> headersIter = headers.keySet().iterator(); headersIter.hasNext();) {
                                    String key = headersIter.next();
                                    // The first key that matches case-insensitively supplies the
                                    // content type.
                                    if (key.equalsIgnoreCase("Content-type")) {
                                        contentType = headers.get(key);

                                        break;
                                    }

                                }

                                if (contentType != null) {
                                    dataTarget.setContentType(contentType);
                                }
                                dataTarget.consume(resultStream);

                                results.setWebout(dataTarget);
                            }
                        } finally {
                            if (resultStream != null) {
                                try {
                                    // A failure to close is ignored, so it cannot replace a result
                                    // or an exception already thrown.
                                    resultStream.close();
                                } catch (IOException ioe) {
                                    // ignore exception on streams
                                }
                            }
                        }

                    }

                    for (StreamMetadata outputStream : spMetadata.getOutputStreams()) {
                        InputStream resultStream = execution.getInputStream(outputStream.getName());
                        try {
                            // A stream that reports no available bytes is left out of the data
                            // targets.
                            if (resultStream != null && resultStream.available() > 0) {
                                ByteBackedDataTarget dataTarget = new ByteBackedDataTarget(outputStream.getName());

                                // Set the content type, if provided
                                InputStreamHeaderInterface header = execution.getInputStreamHeader(outputStream.getName());
                                Map<String, String> headers = header.getHeaders();
                                String contentType = null;
                                // Find the content type among the stream headers.
                                for (Iterator<String> headersIter = headers.keySet().iterator(); headersIter.hasNext();) {
                                    String key = headersIter.next();
                                    if (key.equalsIgnoreCase("Content-type")) {
                                        contentType = headers.get(key);

                                        break;
                                    }
                                }

                                if (contentType != null) {
                                    dataTarget.setContentType(contentType);

                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("Content-type for output stream '" + outputStream.getName() + "': " + contentType);
                                    }
                                }
                                dataTarget.consume(resultStream);

                                // Data targets are keyed by stream name, so a repeated name
                                // replaces the earlier target.
                                results.getDataTargets().put(outputStream.getName(), dataTarget);
                            }
                        } finally {
                            if (resultStream != null) {
                                try {
                                    resultStream.close();
                                } catch (IOException ioe) {
                                    // ignore exception on streams
                                }
                            }
                        }
                    }
                } // End of streams.
            }
        } catch (RemoteException e) {
            ex = e;
        } catch (IOException e) {
            ex = e;
        } catch (ServiceException e) {
            ex = e;
        } catch (WSException e) {
            // Allow rethrow of exceptions generated above
            // with more specific error details.
            ex = e;
        } catch (Exception e) {
            // Any other exception, runtime ones included, is also caught so that the bag is always
            // destroyed.
            ex = e;
        } finally {
            // The bag is destroyed before the throw, so a failed call never leaves an execution or
            // session behind.
            if (ex != null) {
                // We had an error, cleanup
                executionBag.destroyAll();
                WSException wsex = null;
                // A WSException keeps its own message and error code. Anything else is wrapped
                // with the operation and service names.
                if (ex instanceof WSException) {
                    wsex = (WSException) ex;
                } else {
                    wsex = new WSException(MessageFormat.format(rb.getString("ExecuteSP.execution.ex.fmt.txt"), spMetadata.getOperationName(), serviceName), ex);
                }
                throw wsex;
            }
        }

        return results;
    }

    /**
     * Waits for a one-way run in its own thread, then releases everything the bag holds.
     */
    private class OneWayExecutionCleanupRunnable implements Runnable {

        private String _serviceName;
        private String _operationName;
        private ExecutionBag _executionBag;

        /**
         * Constructor, prepares State required; serviceName and operationName
         * are not strictly needed to complete the task, but used in exception
         * logging in the case of errors
         *
         * @param serviceName - name of the Service that is executing
         * @param operationName - the name of the operation
         * @param executionBag - the execution BAG object related to this
         * execution
         */
        public OneWayExecutionCleanupRunnable(String serviceName, String operationName, ExecutionBag executionBag) {
            super();
            this._serviceName = serviceName;
            this._operationName = operationName;
            this._executionBag = executionBag;
        }

        @Override
        public void run() {
            try {

                //
                // Need to finish the run to release resources
                //
                _executionBag.getExecutionObject().waitForCompletion();
                //
                // Cancel the execution timer, if any
                if (_executionBag.getTimer() != null) {
                    // The timer is cancelled after completion so it does not fire against a
                    // finished execution.
                    _executionBag.getTimer().cancel();
                }

                if (LOG.isDebugEnabled()) {
                    // Read the SAS log for debug purposes
                    try {
                        String saslog = _executionBag.getExecutionObject().readSASLog(1, -1);
                        LOG.debug(saslog);
                    } catch (Throwable t) {
                        // Do not allow logging to break the execution.
                    }
                }

            } catch (InterruptedException e) {
                LOG.error(MessageFormat.format(rb.getString("ExecuteSP.execution.interrupted.fmt.txt"), _operationName, _serviceName));
            } catch (RemoteException e) {
                LOG.error(MessageFormat.format(rb.getString("ExecuteSP.execution.ex.fmt.txt"), _operationName, _serviceName), e);
            } finally {
                // The bag is destroyed however run exits, including runtime exceptions not caught
                // above.
                _executionBag.destroyAll();
            }
        }
    }
}
