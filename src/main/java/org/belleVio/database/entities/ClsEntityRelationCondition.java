package org.belleVio.database.entities;

/**
 * One field pairing in a relation; the second field stays null until the second entity is loaded
 * and its name resolved.
 */
public class ClsEntityRelationCondition
{
	//**************************************************************************************************************
	//ATRIBUTOS
	//**************************************************************************************************************
	private ClsEntityField           firstField   ;       //ENLACE CON EL CAMPO DE LA PRIMERA ENTIDAD
	private ClsEntityField           secondField  ;       //ENLACE CON EL CAMPO DE LA SEGUNDA ENTIDAD
	private String                   secondFieldName = "";      //NOMBRE DEL CAMPO DE LA SEGUNDA ENTIDAD

	
	public ClsEntityField getObjFirstField()
	{
		return  firstField ;
		
	}//FIN public ClsEntityField getObjFirstField()
	
	
	public ClsEntityField getObjSecondField()
	{
		return  secondField ;
		
	}//FIN public ClsEntityField getObjSecondField()
	
	
	public String getStrSecondField()
	{
		return  secondFieldName ;
		
	}//FIN public String getStrSecondField()
	
	
	/**
	 * With pblnInvert true the positions swap, so FIRST returns the second field, as for a
	 * relation found reversed.
	 */
	public ClsEntityField objGetField(ClsEntityRelation.enmPosition penmPosition, boolean pblnInvert)
	{
		//DEVUELVE EL CAMPO ENLAZADO AL ENUM SUMINISTRADO. PERMITE INVERTIR EL CRITERIO SOLICITADO
		if(pblnInvert)
	        return penmPosition== ClsEntityRelation.enmPosition.FIRST ? secondField : firstField ;
		else
			return  penmPosition== ClsEntityRelation.enmPosition.FIRST ? firstField : secondField ;
		
	}//FIN public ClsEntityField objGetField(ClsEntityRelation.enmPosition penmPosition, boolean pblnInvert)
	
	
	public void setObjFirstField(ClsEntityField pobjField)
	{
		firstField  = pobjField;
		
	}//FIN public void setObjFirstField(ClsEntityField pobjField)
	
	
	public void setObjSecondField(ClsEntityField pobjField)
	{
		secondField = pobjField;
		
	}//FIN public void setObjSecondField(ClsEntityField pobjField)
	
	 
	public void setStrSecondField(String pstrSecondField)
	{
		secondFieldName  = pstrSecondField;
		
	}//FIN public void setStrSecondField(String pstrSecondField)
	
	
}//FIN CLASE ClsEntityRelationCondition
