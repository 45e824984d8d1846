/*
 * Builds INSERT and UPDATE prepared statements from a set of named field values. Callers add
 * fields, then ask for a statement for a table; the same field map supplies both the SQL text,
 * with one :name placeholder per field, and the values bound to those placeholders. The prepared
 * statement object comes from the database given to the constructor, or from the local database
 * instance. Fields stay until clearFields is called, so one maker can produce several statements.
 */
package org.belleVio.database;

import app.collection.StringKeyMap;

import org.belleVio.database.preparedStatement.ClsSqlParameter;
import org.belleVio.database.preparedStatement.ClsSqlParameters;
import org.belleVio.database.preparedStatement.IntPreparedStatement;

public class ClsUpdateMaker
{
	//**************************************************************************************************************
	//ATRIBUTOS
	//**************************************************************************************************************
	private final StringKeyMap<ClsSqlParameter>   mclsFields  = new StringKeyMap<>();
	 
	/**
	 * Database that creates the prepared statement objects for the generated SQL.
	 */
	private final ClsDatabase   mobjDatabase;
	      
    
	public ClsUpdateMaker(ClsDatabase pobjDatabase)
	{
		mobjDatabase  = pobjDatabase;
		
	}//FIN public ClsUpdateMaker(ClsDatabase pobjDatabase)
    

	public ClsUpdateMaker()
	{
		super();
		mobjDatabase  = ClsLocalDatabase.getObjInstance();
		
	}//FIN public ClsUpdateMaker()
    
	
	public void addField(String pstrFieldName, Object pobjValue)
	{
		addField(pstrFieldName, pobjValue, null);
	
	}//FIN public void addField(String pstrFieldName, Object pobjValue)
	
	
	public void addField(String pstrFieldName, Object pobjValue, Integer pintType)
	{
		ClsSqlParameter objParameter  = new ClsSqlParameter();

		objParameter.name = pstrFieldName;
		objParameter.value = pobjValue;
		objParameter.type = pintType;
	
		// The field name is used both as the column name and as the placeholder name.
		mclsFields.add(pstrFieldName,objParameter);
	
	}//FIN public void addField(String pstrFieldName, Object pobjValue, Integer pintType)
	
	
	public void clearFields()
	{
		mclsFields.clear();
		
	}//FIN public void clearFields()


	public IntPreparedStatement objGetInsert(String pstrTableName)
	{
		String    strSQL     = "INSERT INTO " +  pstrTableName +  " ";
		String    strFields  = ""     ;
		String    strValues  = ""     ;
		
		for(ClsSqlParameter objField : mclsFields.values())
		{
			strFields  +=  objField.name + ", " ;
			strValues  += ":" + objField.name + ", " ;
		
		}//FIN for(ClsSqlParameter )
		// Trimming two characters removes the trailing ", ". At least one field is needed, since
		// with none substring(0, -2) throws StringIndexOutOfBoundsException. Fields a and b give
		// "(a, b) VALUES (:a, :b)".
		strSQL += "(" +  strFields.substring(0, strFields.length()-2); 
		strSQL += ") VALUES (" + strValues.substring(0, strValues.length()-2) + ")";
		
		IntPreparedStatement objInsert  = mobjDatabase.objGetPreparedUpdate(strSQL);
		
		for(ClsSqlParameter objField : mclsFields.values())
		{
			objInsert.setObject(objField.name, objField.value);
			
		}//FIN for(ClsSqlParameter )
		
		return  objInsert;
	
	}//FIN public IntPreparedStatement objGetInsert(String pstrTableName)
	
	
	public IntPreparedStatement objGetUpdate(String pstrTableName, String pstrWhere)
	{
	   return  objGetUpdate(pstrTableName, pstrWhere, null);
	
	}//FIN public IntPreparedStatement objGetUpdate(String pstrTableName, String pstrWhere)


	
	public IntPreparedStatement objGetUpdate(String pstrTableName, String pstrWhere, ClsSqlParameters pclsParameters)
	{
		String    strSQL          =  "UPDATE " +  pstrTableName +  " SET ";
	
		for(ClsSqlParameter objField : mclsFields.values())
		{
			strSQL += objField.name + " = :" + objField.name + ", "   ;
	
		}//FIN for(ClsSqlParameter )
		// Removes the final ", "; fields a and b on table t give "UPDATE t SET a = :a, b = :b".
		// With no fields this cuts " SET " down to " SE".
		strSQL     =  strSQL.substring(0, strSQL.length()-2); 
		
		// With a null condition no WHERE clause is added, so the UPDATE applies to every row of
		// the table.
		if(pstrWhere != null )
			strSQL += " WHERE " + pstrWhere;
		
		IntPreparedStatement     objUpdate  = mobjDatabase.objGetPreparedUpdate(strSQL);
		
		for(ClsSqlParameter objField : mclsFields.values())
		{
			objUpdate.setObject(objField.name, objField.value);
			
		}//FIN for(ClsSqlParameter )
		
		// The field loop binds only the field placeholders. Any extra parameters for the condition
		// are handed the finished statement here.
		if(pclsParameters != null)
			pclsParameters.setPreparedStatement(objUpdate);
		
		return objUpdate ;
	
	}//FIN public IntPreparedStatement objGetUpdate(String pstrTableName, String pstrWhere, ClsSqlParameters pclsParameters)


	@Override
	public String toString()
	{
		String     strFields = "";
		String     strBR      = "";
		
		// Joins each field's text with newlines, with none after the last; with no fields the
		// result is "".
		for(ClsSqlParameter objField : mclsFields.values())
		{
			strFields += strBR + objField.toString() ;
			strBR      = "\n"  ;
		
		}//FIN for(ClsSqlParameter )
		
		return strFields ;
	
	}//FIN public String toString()
	
	
}//FIN CLASE ClsUpdateMaker
