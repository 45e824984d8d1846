package org.belleVio.database.entities;

import app.collection.StringKeyMap;
import app.error.AppException;
import app.report.ClassInstantiator;

/**
 * Registry of entities for the current thread: entities load lazily from registrations on first
 * use and their relations are indexed as they load.
 */
public class ClsEntityManager
{
	//**************************************************************************************************************
	//ATRIBUTOS
	//**************************************************************************************************************
	private static ThreadLocal<ClsEntityManager>  mtlsInstances   = new ThreadLocal<ClsEntityManager>();
	
	private StringKeyMap<ClsEntity>                   entities          = new StringKeyMap<>();     //Entidad-ClsEntity
	/**
	 * Relations indexed first by the first entity's name, then by the second entity's name; one
	 * relation per pair and direction.
	 */
	private StringKeyMap<StringKeyMap<ClsEntityRelation>> relationsByEntity = new StringKeyMap<>();     //Entidad-Entidad-Relation
	private StringKeyMap<ClsEntityRegistration>       registrations     = new StringKeyMap<>();     //Entidad-ClsEntityRegistration
		
	
	public ClsEntityManager()
	{
		 // Creating a manager makes it the current thread's instance, replacing any previous one.
		 mtlsInstances.set(this);
			
	}//FIN public ClsEntityManager()
	
	
	private void addRelation(String pstrEntityA, String pstrEntityB, ClsEntityRelation pobjRelation)
	{
		//LO METE EN EL MAPA ORDENADO POR PRIMERA ENTIDAD
		StringKeyMap<ClsEntityRelation> cltRelations;
		
		if ( relationsByEntity.containsKey(pstrEntityA))
			cltRelations = relationsByEntity.get(pstrEntityA);
		else 
		{
			cltRelations  = new StringKeyMap<ClsEntityRelation>();
			relationsByEntity.add(pstrEntityA,cltRelations);
			
		}//FIN else 
		cltRelations.add(pstrEntityB,pobjRelation);
		
	}//FIN private void addRelation(String pstrEntityA, String pstrEntityB, ClsEntityRelation pobjRelation)
	
	
	/**
	 * Loading the second entity may in turn load more entities and link their relations, so
	 * loading can cascade through the whole relation graph.
	 */
	private void linkRelations(ClsEntity pobjEntity)
	{
		ClsEntity objSecondEntity;
		
		for(ClsEntityRelation objRelation: pobjEntity.getCltRelations().values())
		{
			//ENLAZA CON SEGUNDA ENTIDAD DE LA RELACIÓN
			objSecondEntity = objGetEntity(objRelation.getStrSecondEntity());
	
			//ASIGNA OBJETO A LA SEGUNDA ENTIDAD DE LA RELACIÓN
			objRelation.setObjSecondEntity(objSecondEntity);

			//AÑADE LA RELACIÓN AL CATÁLOGO
			addRelation(objRelation.getObjFirstEntity().getStrName(),objRelation.getObjSecondEntity().getStrName(), objRelation);
				
		}//FIN for(ClsEntityRelation objRelation: pobjEntity.getCltRelations().values())
						
	}//FIN private void linkRelations(ClsEntity pobjEntity)
         
	
	public static ClsEntityManager getObjInstance()
	{
		return mtlsInstances.get();	
	
	}//FIN public static ClsEntityManager getObjInstance()
	
	
	public static void setObjInstance(ClsEntityManager pobjEntityManager)
	{
		mtlsInstances.set(pobjEntityManager);	
	
	}//FIN public static void setObjInstance(ClsEntityManager pobjEntityManager)
	
	
	/**
	 * Fails with AppException when the name was never registered. The entity is stored before its
	 * relations are linked, so a relation pointing back to it finds it instead of loading it
	 * again.
	 */
	protected ClsEntity loadEntity(String pstrEntityName)
	{
		if(!registrations.containsKey(pstrEntityName))
		{
			String strMessage = "Entity not found." +
			                    "\nEntity name: " + pstrEntityName;
			
			throw new AppException(strMessage);
			
		}//FIN if(!registrations.containsKey(pstrEntityName))
		
		ClsEntityRegistration      objRegistration = registrations.get(pstrEntityName);
		ClsEntity objEntity       =  (ClsEntity)ClassInstantiator.newInstance(objRegistration.className, objRegistration.classLoader);
		objEntity.setStrName(pstrEntityName);
		entities.add(pstrEntityName,objEntity);
		linkRelations(objEntity);

		return objEntity     ;
			    
	}//FIN protected ClsEntity loadEntity(String pstrEntityName)
	
	
	protected void registerEntity(String pstrEntityName, String pstrClass)
	{
		addRegistration(pstrEntityName, pstrClass, getClass().getClassLoader());
		
	}//FIN protected void registerEntity(String pstrEntityName, String pstrClass)


	protected void addRegistration(String pstrEntityName, String pstrClass, ClassLoader pobjClassLoader)
	{
		ClsEntityRegistration      objRegistration = new ClsEntityRegistration();
		
		objRegistration.entityName     = pstrEntityName     ;
		objRegistration.className      = pstrClass        ;
		objRegistration.classLoader    = pobjClassLoader    ;
		
		registrations.add(pstrEntityName,objRegistration);
		
	}//FIN protected void addRegistration(String pstrEntityName, String pstrClass, ClassLoader pobjClassLoader)


	/**
	 * Loads both entities first so their relations are indexed. If relations exist in both
	 * directions, the reversed one wins because it is checked last.
	 */
	public ClsEntityRelationFound objFindRelation(String pstrEntityA, String pstrEntityB)
	{
		//BUSCA LA RELACIÓN, NO VERIFICA QUE SE ENCUENTRE. SI NO LA ENCUENTRA DEJA relation A NULL
		//Y EL LLAMANTE SE ENCARGA DE LA GESTIÓN.
		StringKeyMap<ClsEntityRelation>  cltClsEntityRelation;
		
		ClsEntityRelationFound     objFound  =  new ClsEntityRelationFound();
		
		objGetEntity(pstrEntityA) ;
		objGetEntity(pstrEntityB) ;
		
		if(relationsByEntity.containsKey(pstrEntityA))
		{
			cltClsEntityRelation = relationsByEntity.get(pstrEntityA);
			
			if(cltClsEntityRelation.containsKey(pstrEntityB))
			{
				objFound.relation = cltClsEntityRelation.get(pstrEntityB);
				objFound.reversed = false;
				
			}//FIN if(cltClsEntityRelation.containsKey(pstrEntityB))
			
		}//FIN if(relationsByEntity.containsKey(pstrEntityA))
		
		if(relationsByEntity.containsKey(pstrEntityB))
		{
			cltClsEntityRelation = relationsByEntity.get(pstrEntityB);
			
			if(cltClsEntityRelation.containsKey(pstrEntityA))
			{
				objFound.relation = cltClsEntityRelation.get(pstrEntityA);
				objFound.reversed = true;
				
			}//FIN if(cltClsEntityRelation.containsKey(pstrEntityA))
			
		}//FIN if(relationsByEntity.containsKey(pstrEntityB))
		
		return  objFound ;
		
	}//FIN public ClsEntityRelationFound objFindRelation(String pstrEntityA, String pstrEntityB)


	public ClsEntity objGetEntity(String pstrEntityName)
	{
		return  entities.containsKey(pstrEntityName) 
		        ? entities.get(pstrEntityName)
		        : loadEntity(pstrEntityName)        ;
		
	}//FIN public ClsEntity objGetEntity(String pstrEntityName)


	public ClsEntityField objGetField(String pstrEntityName, String pstrFieldName)
	{
		return   objGetEntity(pstrEntityName).objGetField(pstrFieldName);
		
	}//FIN public ClsEntityField objGetField(String pstrEntityName, String pstrFieldName)


	/**
	 * Same lookup as objFindRelation, but throws IllegalArgumentException when no relation exists
	 * in either direction.
	 */
	public ClsEntityRelationFound objGetRelation(String pstrEntityA, String pstrEntityB)
	{
		ClsEntityRelationFound     objFound  =  objFindRelation(pstrEntityA,pstrEntityB);
		
		if(objFound.relation  == null)
		{
			String strMessage = "Relation does not exist" +
				                "\nFirst entity: " + pstrEntityA +
			                    "\nSecond entity: " + pstrEntityB;
			
			throw new IllegalArgumentException(strMessage);
			
		}//FIN if(objFound.relation  == null)
		
		return  objFound ;
		
	}//FIN public ClsEntityRelationFound objGetRelation(String pstrEntityA, String pstrEntityB)


	public String strPhysicalName(String pstrEntity)
	{
		return    objGetEntity(pstrEntity).getStrPhysicalName() ;
		
	}//FIN public String strPhysicalName(String pstrEntity)


	public class ClsEntityRelationFound
	{
		//**************************************************************************************************************
		//ATRIBUTOS
		//**************************************************************************************************************
		public ClsEntityRelation relation = null  ;
		public boolean reversed     = false ;         
		
	}//FIN CLASE ClsEntityRelationFound
	
	
	public class ClsEntityRegistration
	{
		//**************************************************************************************************************
		//ATRIBUTOS
		//**************************************************************************************************************
		public  String           entityName     ;
		public  String           className      ;
		public  ClassLoader      classLoader    ;
		
	}//FIN CLASE ClsEntityRegistration
	
	
}//FIN CLASE ClsEntityManager
