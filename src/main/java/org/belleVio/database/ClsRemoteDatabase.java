package org.belleVio.database;

import app.collection.StringKeyMap;
import app.collection.TypedMap;
import app.remote.HttpTransport;
import app.core.text.StringUtil;
import app.report.resources.RestitutionManager;
import app.core.net.UrlHelper;

import org.belleVio.database.preparedStatement.ClsPreparedRemoteQuery;
import org.belleVio.database.preparedStatement.ClsPreparedRemoteUpdate;
import org.belleVio.database.preparedStatement.ClsSqlParameters;
import org.belleVio.database.preparedStatement.IntPreparedStatement;
import org.belleVio.database.recordset.ClsRemoteRecordset;
import org.belleVio.database.recordset.IntRecordset;
import org.belleVio.exceptions.ItfSqlException;

/**
 * Database that sends SQL as HTTP requests to a bridge on a remote server; updates are queued and
 * sent in one batch per call, or once per transaction.
 */
public class ClsRemoteDatabase extends ClsDatabase
{
	//********************************************************************************
	//ATRIBUTOS
	//********************************************************************************
	private String          mstrUrl          ;
	/**
	 * Timeouts are in the units HttpTransport expects and apply to every request this object
	 * makes; a fresh transport is built per call with these values.
	 */
	private int             mintConnectTimeout = 10000;
	private int             mintReadTimeout    = 20000;
	/**
	 * Key handed to the transport for each request; both queries and updates use it.
	 */
	private String          mstrKey            = "";
	/**
	 * Pending updates keyed by their position as a string ("0", "1", ...), so the bridge receives
	 * them in the order they were queued.
	 */
	private StringKeyMap<Object> mcltQueue          = new StringKeyMap<>();
	/**
	 * While true, updates stay in the queue until commit or rollback instead of being sent at
	 * once.
	 */
	private boolean         mblnTransaction    = false;


	public ClsRemoteDatabase(EnmDatabaseType penmDBType)
	{
		super(penmDBType);

	}//FIN ClsRemoteDatabase(EnmDatabaseType penmDBType)



	//********************************************************************************
	//MÉTODOS PRIVADOS
	//********************************************************************************
	private StringKeyMap<Object> sendUpdates()
	{
		//ENVÍA LAS ACTUALIZACIONES ACUMULADAS
		HttpTransport  objTransport = HttpTransport.create();
		
		objTransport.setConnectTimeout(mintConnectTimeout);
		objTransport.setReadTimeout(mintReadTimeout);
		objTransport.setEncryptKey(mstrKey);
		
		StringKeyMap<Object> DatInput   =  new StringKeyMap<>();
		DatInput.add("cltSqlUpdates" ,  mcltQueue);
		
		// Sends the whole queue in a single request. The queue is not cleared here; callers clear
		// it after a successful send.
		StringKeyMap<Object> DatResponse = objTransport.executeWithParams(buildBaseUrl() + "SqlHttpBridge/sql-http-bridge_update.php", DatInput);
		
		//VERIFICA ERROR
		if(DatResponse.containsKey("strError"))
		{
			String strError = "Error detected while executing an update.";
			strError += "\nSource error: " + DatResponse.strGet("strError");
			// Adds the echoed request only when the bridge returned it, so the message still
			// builds when it is absent.
			if(DatResponse.containsKey("cltInput") && DatResponse.cltGet("cltInput") != null)
				strError += "\nHTTP Input: " + DatResponse.cltGet("cltInput").toString();
			// Throwing here skips the commit's queue clear, so after a failed commit the queued
			// updates are still held.
			throw new ItfSqlException(strError);
			
		}//FIN if(DatResponse.containsKey("strError"))
		
		return DatResponse ;

	}//FIN StringKeyMap<Object> sendUpdates()


	/**
	 * Queues one update and, outside a transaction, sends it right away and returns the affected
	 * row count; inside a transaction it returns 0 because nothing has run yet.
	 */
	private int queueUpdate(String pstrSql, StringKeyMap<Object> pcltValues, boolean pblnAutomaticQuery)
	{
		logQuery(pstrSql);
		
		StringKeyMap<Object>  clt           = new StringKeyMap<>();
		
		clt.add(   "strUpdate"            , pstrSql               );
		clt.add(   "cltValues"            , pcltValues            );
		clt.add(   "blnSingleUpdate"      , pblnAutomaticQuery    );
		
		// The key is the current size, so with an empty queue the first entry is "0"; this relies
		// on the queue being cleared after each send so keys restart.
		mcltQueue.add(Integer.toString(mcltQueue.size()), clt);
		
		//SI LA TRANSACCIÓN NO HA COMENZADO, ENVÍA LA ACTUALIZACIÓN Y DEVUELVE LOS REGISTROS AFECTADOS
		if(!mblnTransaction)
		{
			StringKeyMap<Object> clt2;
			try
			{
				clt2 =  sendUpdates() ;
			}
			finally
			{
				// Clearing after the send, even a failed one, keeps this update from being sent
				// again with the following batch.
				mcltQueue.clear();
			}
			return clt2.intGet("intLastAffectedRows");
			
		}//FIN if(!mblnTransaction)
		else
			return 0;

	}//FIN private int queueUpdate(String pstrSql, StringKeyMap<Object> pcltValues, boolean pblnAutomaticQuery)


	private IntRecordset runQuery(String pstrSql, StringKeyMap<Object> pcltParameters, boolean pblnMandatoryRecordset, RestitutionManager objRestitution)
	{
		//EJECUTA UNA CONSULTA CONTRA EL SERVIDOR REMOTO Y DEVUELVE UN RECORDSET
		this.logQuery(pstrSql);
		
		HttpTransport     objTransport = HttpTransport.create();
		
		objTransport.setConnectTimeout(mintConnectTimeout);
		objTransport.setReadTimeout(mintReadTimeout);
		objTransport.setEncryptKey(mstrKey);
		
		StringKeyMap<Object> DatInput   =  new StringKeyMap<>();
		DatInput.add("strQuery"    , pstrSql);
		
		// Parameters are sent only when present; a plain SQL string goes without a cltValues
		// entry.
		if(pcltParameters  != null  )
			DatInput.add("cltValues"  , pcltParameters);
		
		StringKeyMap<Object> DatResponse = objTransport.executeWithParams(buildBaseUrl() + "SqlHttpBridge/sql-http-bridge_query.php", DatInput);
		
		//VERIFICA ERROR
		if(DatResponse.containsKey("strError"))
		{
			String strError = "Error detected while executing a query.";
			strError += "\nQuery: " + pstrSql;
			strError += "\nSource error: " + DatResponse.strGet("strError");
			if(DatResponse.containsKey("cltInput") && DatResponse.cltGet("cltInput") != null)
				strError += "\nHTTP Input: " + DatResponse.cltGet("cltInput").toString();
			throw new ItfSqlException(strError);
			
		}//FIN if(DatResponse.containsKey("strError"))
		
		StringKeyMap<StringKeyMap<Object>>   cltData =  (StringKeyMap<StringKeyMap<Object>>)DatResponse.cltGetStringKey("cltResultSet")  ;
		ClsRemoteRecordset  rcs   = new ClsRemoteRecordset(cltData);
		
		// Checked before restitution so a missing mandatory record fails before any restore runs.
		requireRecord(rcs, pblnMandatoryRecordset);

		if (objRestitution != null)
			objRestitution.restore(rcs);

		return rcs;

	}//FIN IntRecordset runQuery(String pstrSql, StringKeyMap<Object> pcltParameters, boolean pblnMandatoryRecordset, RestitutionManager objRestitution)


	/**
	 * A URL set on this object wins; otherwise the application server URL from the input settings
	 * is used, then normalized before the bridge path is appended.
	 */
	private String buildBaseUrl()
	{
		String strUrl;
		
		if(StringUtil.hasText(mstrUrl)) 
			strUrl =  mstrUrl ;
		else
			strUrl = inputDto.getSessionString("strApplicationServerFullUrl") ; 
		
		return UrlHelper.normalizeUrl(strUrl);
		
	}//FIN private String buildBaseUrl()




	//********************************************************************************
	//MÉTODOS PÚBLICOS
	//********************************************************************************
	@Override
	public void beginTransaction()
	{
		//COMIENZA UNA TRANSACCIÓN EN LA QUE SE ACUMULAN LAS ACTUALIZACIONES HASTA QUE SE LLAME A UN counmit O UN rollback
		mblnTransaction = true ;

	}//FIN public void beginTransaction()


	/**
	 * Any transaction still open at this point is discarded, not committed.
	 */
	@Override
	public void checkTransaction()
	{
		//VERIFICA SI SE HA MANTENIDO INICIADA LA TRANSACCIÓN. SI ES ASÍ, EJECUTA ROLLBACK
		if(mblnTransaction)
            rollbackTransaction()   ;
    
	}//FIN public void checkTransaction()


	/**
	 * If the send throws, the queue is kept and the transaction stays open, so a later
	 * checkTransaction or rollback still discards it.
	 */
	@Override
	public void commitTransaction()
	{
		//ENVÍA LAS ACTUALIZACIONES Y FINALIZA LA TRANSACCIÓN
		sendUpdates()  ;
		mcltQueue.clear();
		mblnTransaction  = false ;
		
	}//FIN public void commitTransaction()


	/**
	 * Copies connection settings and shared references only; the queue and transaction state of
	 * the target are left as they are.
	 */
	public void copyTo(ClsRemoteDatabase pobjDatabase)
	{
		//COPIA LOS DATOS DE CONEXIÓN
		pobjDatabase.setStrUrl(mstrUrl);
		pobjDatabase.setIntConnectTimeout(mintConnectTimeout);
		pobjDatabase.setIntReadTimeout(mintReadTimeout);
		pobjDatabase.setStrKey(mstrKey);
		pobjDatabase.businessLogic  =  businessLogic ;
		pobjDatabase.inputDto       =  inputDto      ;
		pobjDatabase.outputDto      =  outputDto     ;

	}//FIN public void copyTo(ClsRemoteDatabase pobjDatabase)


	/**
	 * Throws ClassCastException when given anything other than a ClsRemoteDatabase.
	 */
	public void copyTo(Object pobjDatabase)
	{
		copyTo((ClsRemoteDatabase)pobjDatabase);

	}//FIN public void copyTo(Object pobjDatabase)


	@Override
	public int executeRawStatement(String pstrSql)
	{
      //EJECUTA UNA CONSULTA DE ACCIÓN
      return  queueUpdate(pstrSql, null, false) ;
 
	}//FIN public int executeRawStatement(String pstrSql)


	@Override
	public int executeUpdate(IntPreparedStatement pobjQuery, boolean pblnAutomaticQuery)
	{
      //EJECUTA UNA CONSULTA DE ACCIÓN
      return  queueUpdate(pobjQuery.strGetSql(), pobjQuery.cltGetParameters(), pblnAutomaticQuery);
 
	}//FIN public int executeUpdate(IntPreparedStatement pobjQuery, boolean pblnAutomaticQuery)


	public int getIntConnectTimeout()
	{
		return mintConnectTimeout ;

	}//FIN public int getIntConnectTimeout()


	public int getIntReadTimeout()
	{
		return mintReadTimeout ;

	}//FIN public int getIntReadTimeout()


	/**
	 * The remote bridge reports no auto-increment value, so callers always get 0.
	 */
	@Override
	public int intGetLastAutoincrementUsed()
	{	
    //SIEMPRE DEVUELVE 0
    return 0; 
    
	}//FIN public int intGetLastAutoincrementUsed()


	@Override
	public IntPreparedStatement objGetPreparedQuery(String pstrSql)
	{
		//DEVUELVE UN OBJETO IntPreparedStatement CORRESPONDIENTE A LA BASE DE DATOS ACTUAL
		return new ClsPreparedRemoteQuery(pstrSql);

	}//FIN public IntPreparedStatement objGetPreparedQuery(String pstrSql)
    
    
	@Override
	public IntPreparedStatement objGetPreparedUpdate(String pstrSql)
	{
		//DEVUELVE UN OBJETO IntPreparedStatement CORRESPONDIENTE A LA BASE DE DATOS ACTUAL
		return new ClsPreparedRemoteUpdate(pstrSql);

	}//FIN public IntPreparedStatement objGetPreparedUpdate(String pstrSql)


	@Override
	public IntRecordset rcsExecuteQuery(IntPreparedStatement pobjQuery, boolean pblnMandatoryRecordset, RestitutionManager objRestitution)
	{
		//RECIBE UNA CONSULTA PREPARADA. SI TIENE PARÁMETROS LOS APLICA.
		return  runQuery(pobjQuery.strGetSql(), pobjQuery.cltGetParameters(), pblnMandatoryRecordset, objRestitution);
		
	}//FIN public IntRecordset rcsExecuteQuery(IntPreparedStatement pobjQuery, boolean pblnMandatoryRecordset, RestitutionManager objRestitution)

	
	@Override
	public IntRecordset rcsExecuteQuery(String pstrSql, boolean pblnMandatoryRecordset)
	{
		//EJECUTA UNA  CONSULTA CONTRA EL SERVIDOR REMOTO Y DEVUELVE UN RECORDSET
        return runQuery(pstrSql, null, pblnMandatoryRecordset, null) ;
        
	}//FIN public IntRecordset rcsExecuteQuery(String pstrSql, boolean pblnMandatoryRecordset)


	/**
	 * Nothing was sent while the transaction was open, so dropping the queue is enough to undo it.
	 */
	@Override
	public void rollbackTransaction()
	{
		//DESCARTA LAS ACTUALIZACIONES ACUMULADAS Y FINALIZA LA TRANSACCIÓN
		mcltQueue.clear(); 
		mblnTransaction = false  ;
	
	}//FIN public void rollbackTransaction()


	public void setIntConnectTimeout(int pintConnectTimeout)
	{
		mintConnectTimeout = pintConnectTimeout ;

	}//FIN public void setIntConnectTimeout(int pintConnectTimeout)


	public void setIntReadTimeout(int pintReadTimeout)
	{
		mintReadTimeout = pintReadTimeout  ;

	}//FIN public void setIntReadTimeout(int pintReadTimeout)


	public void setStrKey(String pstrKey)
	{
		mstrKey  = pstrKey ;

	}//FIN public void setStrKey(String pstrKey)


	public void setStrUrl(String pstrUrl)
	{
		mstrUrl  =  pstrUrl ;

	}//FIN public void setStrUrl(String pstrUrl)


	public String getStrKey()
	{
		//DEVUELVE LA CLAVE
		return  mstrKey ;

	}//FIN public String getStrKey()


	public String getStrUrl()
	{
		//DEVUELVE LA URL DEL SERVIDOR
		return  mstrUrl  ;

	}//FIN public String getStrUrl()


	@Override
	public IntPreparedStatement objGetPreparedQuery(String pstrSql, ClsSqlParameters pclsParameters)
	{
		//DEVUELVE UN OBJETO IntPreparedStatement CORRESPONDIENTE A LA BASE DE DATOS ACTUAL
		ClsPreparedRemoteQuery  objQuery = new ClsPreparedRemoteQuery(pstrSql);
		// The parameters are bound to the new statement before it is returned.
		pclsParameters.setPreparedStatement(objQuery);

		return  objQuery ;

	}//FIN public IntPreparedStatement objGetPreparedQuery(String pstrSql, ClsSqlParameters pclsParameters)


	@Override
	public IntPreparedStatement objGetPreparedUpdate(String pstrSql, ClsSqlParameters pclsParameters)
	{
		//DEVUELVE UN OBJETO IntPreparedStatement CORRESPONDIENTE A LA BASE DE DATOS ACTUAL
		ClsPreparedRemoteUpdate objUpdate  = new ClsPreparedRemoteUpdate(pstrSql);
		pclsParameters.setPreparedStatement(objUpdate);

		return objUpdate  ;

	}//FIN public IntPreparedStatement objGetPreparedUpdate(String pstrSql, ClsSqlParameters pclsParameters)

}//FIN CLASE ClsRemoteDatabase
