package org.belleVio.database.entities;

import java.util.ArrayList;

/**
 * Link from a loaded first entity to a second entity named as a string; its conditions pair a
 * field of the first with a field name of the second.
 */
public class ClsEntityRelation
{
	//**************************************************************************************************************
	//CONSTANTES
	//**************************************************************************************************************
	public static enum enmPosition
	{
		FIRST,
		SECOND;
		
	}//FIN ENUM enmPosition
	
	            
	//**************************************************************************************************************
	//ATRIBUTOS
	//**************************************************************************************************************
	private ClsEntity                 firstEntity   ;
	private ClsEntity                 secondEntity  ;
	private String                    secondEntityName   ;
	private ArrayList<ClsEntityRelationCondition> conditions    = new ArrayList<>();



	//**************************************************************************************************************
	//MÉTODOS
	//**************************************************************************************************************
	public ClsEntityRelation(ClsEntity pobjEntityA, String pstrEntityB)
	{
		firstEntity = pobjEntityA ;
		secondEntityName = pstrEntityB ;
	
	
		
	}//FIN public ClsEntityRelation(ClsEntity pobjEntityA, String pstrEntityB)

	
	/**
	 * Needs secondEntity set; an unknown field name leaves the condition's second field null.
	 */
	private void resolveConditions()
	{
		//ENLAZA LOS CAMPOS DE LAS CONDICIONES
		for(ClsEntityRelationCondition conditions : conditions)
			conditions.setObjSecondField(secondEntity.objGetField(conditions.getStrSecondField()));
		
	}//FIN private void resolveConditions()
	
	
	public void addCondition(ClsEntityField field, String secondField)
	{
		ClsEntityRelationCondition        condition     = new ClsEntityRelationCondition();

		condition.setObjFirstField(field);
		condition.setStrSecondField(secondField);
		
		//LO METE EN LA COLECCIÓN DE CONDICIONES
		conditions.add(condition);
		
	}//FIN public void addCondition(ClsEntityField field, String secondField)


	public ArrayList<ClsEntityRelationCondition> getArrFields()
	{
		return conditions ;

	}//FIN public ArrayList<ClsEntityRelationCondition> getArrFields()


	public ClsEntity getObjFirstEntity()
	{
		return firstEntity ;

	}//FIN public ClsEntity getObjFirstEntity()


	public ClsEntity getObjSecondEntity()
	{
		return secondEntity ;

	}//FIN public ClsEntity getObjSecondEntity()


	public String getStrSecondEntity()
	{
		return secondEntityName ;

	}//FIN public String getStrSecondEntity()


	/**
	 * With pblnInvert true, FIRST returns the second entity and SECOND the first, matching a
	 * relation found in reverse.
	 */
	public ClsEntity objGetEntity(enmPosition penmPosition, boolean pblnInvert)
	{
		//DEVUELVE LA ENTIDAD RELACIONADA EN LA CONDICIÓN. PERMITE INVERTIR EL CRITERIO SOLICITADO
		if(pblnInvert)
	        return penmPosition==enmPosition.FIRST ? secondEntity : firstEntity ;
		else
			return  penmPosition==enmPosition.FIRST ? firstEntity : secondEntity ;

	}//FIN public ClsEntity objGetEntity(enmPosition penmPosition, boolean pblnInvert)


	public void setObjFirstEntity(ClsEntity pobjEntity)
	{
		firstEntity = pobjEntity ;

	}//FIN public void setObjFirstEntity(ClsEntity pobjEntity)


	/**
	 * Setting the second entity also resolves the named condition fields against it.
	 */
	public void setObjSecondEntity(ClsEntity pobjEntity)
	{
		this.secondEntity = pobjEntity ;
		
		/*
		 * POR AHORA LAS CONDICIONES DE LA RELACIÓN SE GUARDAN COMO UN STRING, Y POR TANTO NO SE PUEDEN RESOLVEER 
		 * EN EL MOMENTO DE CREAR LA RELACIÓN. ES NECESARIO CARGAR LA ENTIDAD. POR ESO ESTE EVENTO SE CONTROLA 
		 * DESDE EL ENTITYMANAGER.
		 */
		
		resolveConditions();
		
	}//FIN public void setObjSecondEntity(ClsEntity pobjEntity)
	
	 
}//FIN CLASE ClsEntityRelation
