package org.belleVio.database.entities;

import app.collection.StringKeyMap;
import app.core.text.StringUtil;
import web.form.ParamReader;

import org.belleVio.ClsTaskReceptor;
import org.belleVio.database.ClsLocalDatabase;

/**
 * Base for entity definitions: holds fields by public name and relations to other entities by
 * name.
 */
public abstract class ClsEntity
{
	//**************************************************************************************************************
	//ATRIBUTOS
	//**************************************************************************************************************
	protected String                            physicalName = "";                     //NOMBRE FÍSICO
	protected String                            caption      = "";                     //TEXTO DESCRIPTIVO
	protected String                            name         = ""                ;     //NOMBRE PÚBLICO
	protected StringKeyMap<ClsEntityField>      fields       = new StringKeyMap<>();  //CAMPOS DE LA ENTIDAD
	protected StringKeyMap<ClsEntityRelation>   relations    = new StringKeyMap<>();  //RELACIONES CON OTRAS ENTIDADES
	protected ClsTaskReceptor                   taskReceptor = ClsTaskReceptor.getObjInstance() ;
	protected ClsLocalDatabase                  localDatabase = ClsLocalDatabase.getObjInstance();
	/**
	 * Read from the task receptor at construction, so an entity must be built after that receptor
	 * has its input.
	 */
	protected ParamReader                      inputDto     = taskReceptor.getObjInpDTO();


	/**
	 * The field is keyed by its public name, falling back to the physical name when none was
	 * given; a duplicate name replaces the earlier field.
	 */
	protected void addField(ClsEntityField pobjEntityField)
	{
		//SI NO SE LE HA DADO NOMBRE PÚBLICO AL CAMPO, SE LE DA EL FÍSICO
		if(StringUtil.isEmpty(pobjEntityField.getMstrName()))
			pobjEntityField.setMstrName(pobjEntityField.getMstrPhysicalName());

		// Links the field back to this entity so relation code can reach the owner from a field.
		pobjEntityField.setMobjEntity(this);
		fields.add(pobjEntityField.getMstrName() , pobjEntityField);

	}//FIN protected void addField(ClsEntityField pobjEntityField)


	public StringKeyMap<ClsEntityRelation> getCltRelations()
	{
		return  relations ;

	}//FIN public StringKeyMap<ClsEntityRelation> getCltRelations()


	public String getStrCaption()
	{
		return caption ;

	}//FIN public String getStrCaption()


	public String getStrName()
	{
		return name ;

	}//FIN public String getStrName()


	public String getStrPhysicalName()
	{
		return physicalName ;

	}//FIN public String getStrPhysicalName()


	/**
	 * Returns null for an unknown name.
	 */
	public ClsEntityField objGetField(String pstrName)
	{
		return  fields.get(pstrName) ;

	}//FIN public ClsEntityField objGetField(String pstrName)


	public void setStrCaption(String pstrCaption)
	{
		caption  =  pstrCaption ;

	}//FIN public void setStrCaption(String pstrCaption)


	public void setStrName(String pstrName)
	{
		name  =  pstrName  ;

	}//FIN public void setStrName(String pstrName)


	public void setStrPhysicalName(String pstrPhysicalName)
	{
		physicalName = pstrPhysicalName ;

	}//FIN public void setStrPhysicalName(String pstrPhysicalName)
	
	 
}//FIN CLASE ClsEntity
