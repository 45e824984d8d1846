package org.belleVio.database.entities;

import app.report.Alignment;
import app.report.DataType;

/**
 * Description of one column of an entity: storage name, public name, caption and display settings.
 */
public class ClsEntityField
{
	//********************************************************************************
	//ATRIBUTOS
	//********************************************************************************
	private DataType type;
	private String physicalName;
	private String caption;
	private String name;
	private boolean     onlyUppercase ;
	private boolean     primaryKey    ;
	private int         length        ;
	private boolean     mandatory     ;
	private int         columnWidth  ;        //ANCHO DE COLUMNA
	private Alignment columnAlignment;  //ALINEACIÓN DE COLUMNA
	private ClsEntity   entity = null;       //ENTIDAD A LA QUE PERTENECE
	
	
	public ClsEntityField()
	{
		physicalName  = "";
		caption       = "";
		name          = "";
		onlyUppercase = false;
		primaryKey    = false;
		length        = 0    ;
		mandatory     = false;
		columnWidth  = 0    ;
		columnAlignment = Alignment.LEFT;
		entity        = null  ; 
		
	}//FIN public ClsEntityField()


	public boolean getMblnMandatory()
	{
		return  mandatory ;
		
	}//FIN public boolean getMblnMandatory()
	
	
	public boolean getMblnOnlyUppercase()
	{
		return  onlyUppercase ;
		
	}//FIN public boolean getMblnOnlyUppercase()
	
	
	public boolean getMblnPrimaryKey()
	{
		return  primaryKey ;
		
	}//FIN public boolean getMblnPrimaryKey()
	
	
	public Alignment getMienColumnAlignment()
	{
		return  columnAlignment ;
		
	}//FIN public Alignment getMienColumnAlignment()


	public DataType getMienType()
	{
		return  type ;
		
	}//FIN public DataType getMienType()


	public int getMintColumnWidth()
	{
		return  columnWidth ;
		
	}//FIN public int getMintColumnWidth()
	
	
	public int getMintLength()
	{
		return  length ;
		
	}//FIN public int getMintLength()
	
	
	public ClsEntity getMobjEntity()
	{
		return entity;
		
	}//FIN public ClsEntity getMobjEntity()
	
	
	public String getMstrCaption()
	{
		return  caption ;
		
	}//FIN public String getMstrCaption()
	
	
	public String getMstrName()
	{
		return  name ;
		
	}//FIN public String getMstrName()
	
	
	public String getMstrPhysicalName()
	{
		return  physicalName ;
		
	}//FIN public String getMstrPhysicalName()
	
	
	public void setMblnMandatory(boolean pblnMandatory)
	{
		mandatory = pblnMandatory;
		
	}//FIN public void setMblnMandatory(boolean pblnMandatory)
	
	
	public void setMblnOnlyUppercase(boolean pblnOnlyUppercase)
	{
		onlyUppercase = pblnOnlyUppercase;
		
	}//FIN public void setMblnOnlyUppercase(boolean pblnOnlyUppercase)
	
	
	/**
	 * Sets mandatory to true even when the key flag is cleared, so mandatory is never reset here.
	 */
	public void setMblnPrimaryKey(boolean pblnPrimaryKey)
	{
		primaryKey = pblnPrimaryKey;
		mandatory  = true          ;
		
	}//FIN public void setMblnPrimaryKey(boolean pblnPrimaryKey)
	
	
	public void setMienColumnAlignment(Alignment penmColumnAlignment)
	{
		columnAlignment = penmColumnAlignment;
		
	}//FIN public void setMienColumnAlignment(Alignment penmColumnAlignment)
	
	
	public void setMienType(DataType penmType)
	{
		this.type = penmType;
		
	}//FIN public void setMienType(DataType penmType)
	
	
	public void setMintColumnWidth(int pintColumnWidth)
	{
		columnWidth  = pintColumnWidth;
		
	}//FIN public void setMintColumnWidth(int pintColumnWidth)
	
	
	public void setMintLength(int pintLength)
	{
		length     = pintLength;
		
	}//FIN public void setMintLength(int pintLength)
	
	
	public void setMobjEntity( ClsEntity pobjEntity)
	{
		entity = pobjEntity;
		
	}//FIN public void setMobjEntity( ClsEntity pobjEntity)

	
	public void setMstrCaption(String pstrCaption)
	{
		caption   = pstrCaption;
		
	}//FIN public void setMstrCaption(String pstrCaption)
	
	
	public void setMstrName(String pstrName)
	{
		name   = pstrName;
		
	}//FIN public void setMstrName(String pstrName)
	
	
	public void setMstrPhysicalName(String pstrPhysicalName)
	{
		physicalName   = pstrPhysicalName;
		
	}//FIN public void setMstrPhysicalName(String pstrPhysicalName)
	
	
}//FIN CLASE ClsEntityField
