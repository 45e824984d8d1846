/*
 * Lists items against the active store so the user can mark which ones are needed, and writes
 * those choices into the store-item relation table. configure registers the item's own fields,
 * joined category and unit lookups, and store-item and price columns whose joins are built by hand
 * in onCreateListQuery. Each list query rebuilds those joins for the active store and reloads that
 * store's discount rate. onAddRecordToList then uses that rate to price every listed row.
 * addSelectedItems and addInactiveRelation write STORES_ITEMS rows, and the insert and update
 * lifecycle hooks are handed to a freshly initialised ClsItemFunction.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import app.report.resources.RestitutionManager
import app.core.i18n.Translator
import com.solbeVex.psl.businessLogic.ClsCEM
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import org.belleVio.database.ClsDatabase
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.filters.ClsFilterCollection
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField
import org.belleVio.functions.ClsPredefinedOrder
import kotlin.math.ceil

class ClsItemSelectionFunction : ClsFunction(){
    private var rawDiscount: Double = 0.0
    /**
     * Fraction of the store discount, set by loadStoreDiscount and read by onAddRecordToList. It
     * stays 0.0 until the first list query and afterwards keeps the value of the last store
     * loaded.
     */
    private var discountRate: Double = 0.0
    /**
     * Assigned in onInitialize; any method that reaches the active store before that throws
     * because the property is lateinit.
     */
    private lateinit var concreteDispatcher: ClsConcreteTaskReceptor
    private lateinit var entityManager3:ClsCEM
    private lateinit  var idPhysicalName:String
    /**
     * Looks fields up with !!, so it throws unless configure has already registered Description
     * and CategoryDescription; that is why configure calls it only after adding every field.
     */
    private fun addPredefinedOrders() {
        var order= ClsPredefinedOrder()
        with(order){
            strName ="Description"
            strLabel=Translator.translate("Description")
            strExpression = fields["Description"]!!.strFullPhysicalName()
        }
        predefinedOrders.add(order.strName,order)

        order = ClsPredefinedOrder()
        with(order){
            strName="CategoryDescription"
            strLabel = Translator.translate("Category")
            // Sorts by category description first, then by item description within each category.
            strExpression=fields["CategoryDescription"]!!.strFullPhysicalName()+", "+fields["Description"]!!.strFullPhysicalName()
        }
        predefinedOrders.add(order.strName,order)
    }

    /**
     * Builds and initialises a new ClsItemFunction on every call, so no instance state of that
     * object carries from one delegated hook to the next.
     */
    private fun createItemFunction():ClsItemFunction{
        val function=ClsItemFunction()
        function.init()
        return function
    }

    /**
     * Reads F_DISCOUNT from STORES for the store identified by bl, stores it as a fraction in
     * discountRate and publishes the raw percentage to the caller.
     */
    private fun loadStoreDiscount(bl: ClsElementIdentifierBL) {
        val restitutionManager=RestitutionManager()
        // Overwrites the column names on the same bl that onCreateListQuery has just used, so this
        // must run after that method has bound its own parameters.
        bl.setFieldNames("S_ID_USER","S_ID_DEVICE","N_ID_STORE")
        val strQuery =
             StringBuilder()
                .append("SELECT F_DISCOUNT")
                .append(" FROM STORES")
                .append(" WHERE ").append(bl.strGetWhereExpression())
                .toString()
        val statement=database.objGetPreparedQuery(strQuery)
        // The where expression was produced by bl, so bl gets the statement before execution to
        // supply the values behind it.
        bl.setPreparedStatement(statement)
        val rcsData=database.rcsExecuteQuery(statement,true,restitutionManager)
        val dblDiscount=rcsData.dblGet("F_DISCOUNT")
        // A stored discount of 15 becomes 0.15, which onAddRecordToList multiplies by each row's
        // amount.
        discountRate=dblDiscount/100.0
        // The percentage itself, not the fraction, goes out under dblActiveStoreDiscount.
        outDTO.setExtraValue("dblActiveStoreDiscount",dblDiscount)
        restitutionManager.dispose()
    }

    /**
     * Registers every field before addPredefinedOrders and defaultOrder look them up by name. Each
     * field's strName is the key later code uses, not the entity field name.
     */
    override fun configure() {
        val entity=entityManager.objGetEntity("Item")
        setEntity(entity)
        versionColumn = ""

        // S_User, S_Id_Device and ID together identify an item; both relation-writing methods read
        // them from a row under exactly these names through setFromCollection.
        var field = ClsFunctionField(this,entity.objGetField("S_User"))
        with(field){
            strName="S_User"
            strComponentName="hdnUser"
            ienType= DataType.ALPHANUMERIC
            blnIncludeInInserts=true
        }
        fields.add(field.strName,field)
        // Registered as S_Id_Device although the entity field is S_Device; the setFromCollection
        // calls below depend on this name.
        field = ClsFunctionField(this,entity.objGetField("S_Device"))
        with(field){
            strName="S_Id_Device"
            strComponentName="hdnDevice"
            ienType=DataType.ALPHANUMERIC
            blnIncludeInInserts=true
        }
        fields.add(field.strName,field)
        val idEntityField=entity.objGetField("ID")
        field = ClsFunctionField(this,idEntityField)
        with(field){
            strName="ID"
            strComponentName="hdnId"
            ienType=DataType.INTEGER
            blnIncludeInInserts=true
        }
        fields.add(field.strName,field)
        idPhysicalName=idEntityField.mstrPhysicalName
        field = ClsFunctionField(this,entity.objGetField("S_Image"))
        with(field){
            strName="S_Image"
            strComponentName="hdnStrImage"
            ienType=DataType.ALPHANUMERIC
        }
        fields.add(field.strName,field)
        field = ClsFunctionField(this,entity.objGetField("Description"))
        with(field){
            strName="Description"
            strComponentName="txtDescription"
            ienType=DataType.ALPHANUMERIC
        }
        fields.add(field.strName,field)
        field=ClsFunctionField(this,entity.objGetField("S_User_Categories"))
        with(field){
            strName="S_User_Categories"
            strComponentName="hdnStrUserCategories"
            ienType=DataType.ALPHANUMERIC
            blnIncludeInInserts=true
        }
        fields.add(field.strName,field)
        field=ClsFunctionField(this,entity.objGetField("S_Device_Categories"))
        with(field){
            strName="S_Device_Categories"
            strComponentName="hdnStrDeviceCategories"
            ienType=DataType.ALPHANUMERIC
            blnIncludeInInserts=true
        }
        fields.add(field.strName,field)
        // The extra foreign keys pair S_User and S_Device with the category's user and device
        // columns, so the lookup matches the full composite key and not only the numeric category.
        // No column is created here; CategoryDescription is shown instead.
        field = ClsFunctionField(this,entity.objGetField("Category"))
        with(field){
            strName="Category"
            strComponentName="cmbCategory"
            ienType=DataType.INTEGER
            ienControlType= ClsFunctionField.EnmControlType.SINGLE_SELECTION_IMAGE_LIST
            strForeignFieldKey="Category"
            createForeignExtraKeyContainer()
            addForeignExtraKey("S_User","S_ID_USER_CATEGORIES")
            addForeignExtraKey("S_Device","S_ID_DEVICE_CATEGORIES")
            blnCreateColumn=false
        }
        fields.add(field.strName,field)
        // Left outer join, so items without a category still appear with an empty description. The
        // value feeds the list column and the CategoryDescription order, not the edit form, since
        // blnRetrieveData is false.
        field = ClsFunctionField(this,entityManager.objGetField("Category","Description"))
        with(field){
            strName="CategoryDescription"
            ienJoinType= ClsDatabase.EnmJoinType.LEFT_OUTER
            strCaption=Translator.translate("Category")
            ienType=DataType.ALPHANUMERIC
            blnCreateColumn=true
            blnRetrieveData=false
        }
        fields.add(field.strName,field)

        field = ClsFunctionField(this,entityManager.objGetField("Category","S_Image"))
        with(field){
            strName="S_Category_Image"
            ienJoinType= ClsDatabase.EnmJoinType.LEFT_OUTER
            ienType=DataType.ALPHANUMERIC
            strAlias="S_CATEGORY_IMAGE"
            blnCreateColumn=true
            blnRetrieveData=false
        }
        fields.add(field.strName,field)
        field = ClsFunctionField(this,entity.objGetField("TargetStock"))
        with(field){
            strName="TargetStock"
            strComponentName="txtTargetStock"
            ienType=DataType.DECIMAL
        }
        fields.add(field.strName,field)
        field = ClsFunctionField(this,entity.objGetField("CurrentStock"))
        with(field){
            strName="CurrentStock"
            strComponentName="txtCurrentStock"
            ienType=DataType.DECIMAL
        }
        fields.add(field.strName,field)
        field = ClsFunctionField(this,entity.objGetField("F_Quantity"))
        with(field){
            strName="F_Quantity"
            strComponentName="txtQuantity"
            ienType=DataType.DECIMAL
        }
        fields.add(field.strName,field)
        field=ClsFunctionField(this,entity.objGetField("S_User_Units"))
        with(field){
            strName="S_User_Units"
            strComponentName="hdnStrUserUnits"
            ienType=DataType.ALPHANUMERIC
            blnIncludeInInserts=true
        }
        fields.add(field.strName,field)
        field=ClsFunctionField(this,entity.objGetField("S_Device_Units"))
        with(field){
            strName="S_Device_Units"
            strComponentName="hdnStrDeviceUnits"
            ienType=DataType.ALPHANUMERIC
            blnIncludeInInserts=true
        }
        fields.add(field.strName,field)
        // Same composite-key lookup as Category, keyed on the unit's user and device columns, with
        // UnitDescription shown in its place.
        field = ClsFunctionField(this,entity.objGetField("Unit"))
        with(field){
            strName="Unit"
            strComponentName="cmbUnit"
            ienType=DataType.INTEGER
            ienControlType= ClsFunctionField.EnmControlType.SINGLE_SELECTION_LIST
            strForeignFieldKey="Unit"
            createForeignExtraKeyContainer()
            addForeignExtraKey("S_User","S_ID_USER_UNITS")
            addForeignExtraKey("S_Device","S_ID_DEVICE_UNITS")
            blnCreateColumn=false
        }

        fields.add(field.strName,field)
        field = ClsFunctionField(this,entityManager.objGetField("Unit","Description"))
        with(field){
            strName="UnitDescription"
            ienJoinType= ClsDatabase.EnmJoinType.LEFT_OUTER
            strCaption=Translator.translate("Unit")
            ienType=DataType.ALPHANUMERIC
            blnCreateColumn=true
            blnRetrieveData=false
        }
        fields.add(field.strName,field)

        field = ClsFunctionField(this,entity.objGetField("Notes"))
        with(field){
            strName="Notes"
            strComponentName="txaNotes"
            ienType=DataType.ALPHANUMERIC
            blnCreateColumn=false
        }
        fields.add(field.strName,field)
        // Automatic join is off for the StoreItem columns because onCreateListQuery builds the
        // STORES_ITEMS join itself with the active-store condition. A row with no relation for
        // that store gets a null N_State, which addSelectedItems tests.
        field = ClsFunctionField(this,entityManager.objGetField("StoreItem","N_State"))
        with(field){
            strName="N_State"
            strComponentName="hdnIntState"
            ienType=DataType.INTEGER
            ienControlType= ClsFunctionField.EnmControlType.SINGLE_VALUE
            blnCreateColumn=true
            blnAutomaticJoin=false
            blnRetrieveData=false
        }
        fields.add(field.strName,field)
        field = ClsFunctionField(this,entityManager.objGetField("StoreItem","B_Active"))
        with(field){
            strName="B_Active"
            ienType=DataType.BOOLEAN
            blnCreateColumn=true
            blnAutomaticJoin=false
            blnRetrieveData=false
        }
        fields.add(field.strName,field)

        // Price columns are likewise joined by hand in onCreateListQuery, limited to the price row
        // with B_SELECTED = 1.
        field = ClsFunctionField(this,entityManager.objGetField("Price","F_Price"))
        with(field){
            strName="F_Price"
            blnAutomaticJoin=false
            strComponentName=""
            ienType=DataType.DECIMAL
            blnCreateColumn=true
            blnRetrieveData=false
        }
        fields.add(field.strName,field)

        // The price's F_Quantity is exposed as F_PackSize so it does not clash with the item's own
        // F_Quantity; onAddRecordToList divides by it.
        field = ClsFunctionField(this,entityManager.objGetField("Price","F_Quantity"))
        with(field){
            strName="F_PackSize"
            blnAutomaticJoin=false
            strComponentName=""
            ienType=DataType.DECIMAL
            blnCreateColumn=true
            blnRetrieveData=false
        }
        fields.add(field.strName,field)

        field = ClsFunctionField(this,entityManager.objGetField("Price","F_UnitPrice"))
        with(field){
            strName="F_UnitPrice"
            blnAutomaticJoin=false
            strComponentName = ""
            ienType=DataType.DECIMAL
            blnCreateColumn=true
            blnRetrieveData=false
        }
        fields.add(field.strName,field)

        field = ClsFunctionField(this,entityManager.objGetField("Price","Description"))
        with(field){
            strName="S_PriceDescription"
            blnAutomaticJoin=false
            strComponentName=""
            ienType=DataType.ALPHANUMERIC
            blnCreateColumn=true
            blnRetrieveData=false}
        fields.add(field.strName,field)
        addPredefinedOrders()
        // Qualified with the table name so the default sort stays unambiguous when joined tables
        // are in the query.
        defaultOrder=tableName+"."+fields["Description"]!!.strPhysicalName
    }
    /**
     * Inserts a STORES_ITEMS row linking the active store to the item in cltCurrentRow, with
     * N_State 0 and B_Active false.
     */
    fun addInactiveRelation(){
        val updateMaker=ClsUpdateMaker()
        updateMaker.addField("N_State",0)
        updateMaker.addField("B_Active",false)
        val bl=concreteDispatcher.objGetActiveStore()
        // Column names of the store part of the STORES_ITEMS key, not those of STORES used by
        // loadStoreDiscount.
        bl.setFieldNames("S_ID_USER_STORES","S_ID_DEVICE_STORES","N_ID_STORE")
        // Both identifiers are attached to updateMaker before objGetInsert builds the statement
        // below.
        bl.setUpdateMaker(updateMaker)
        val blItem=ClsElementIdentifierBL()
        blItem.setFieldNames("S_ID_USER_ITEMS","S_ID_DEVICE_ITEMS","N_ID_ITEM")
        blItem.setFromCollection(inpDTO.getExtraMap("cltCurrentRow"),"S_User","S_Id_Device","ID")
        blItem.setUpdateMaker(updateMaker)
        val insertStatement=updateMaker.objGetInsert("STORES_ITEMS")
        database.executeUpdate(insertStatement)
    }

    /**
     * Writes every list row marked B_Needed into STORES_ITEMS with N_State 1 and B_Active true,
     * inserting or updating as needed, inside one transaction.
     */
    fun addSelectedItems(){
        val updateMaker=ClsUpdateMaker()
        updateMaker.addField("N_State",1)
        updateMaker.addField("B_Active",true)
        val bl=concreteDispatcher.objGetActiveStore()
        bl.setFieldNames("S_ID_USER_STORES","S_ID_DEVICE_STORES","N_ID_STORE")
        val blItem=ClsElementIdentifierBL()
        with(blItem){
            setFieldNames("S_ID_USER_ITEMS","S_ID_DEVICE_ITEMS","N_ID_ITEM")
            // Placeholder values so the item where expression can be built before any row is read;
            // the real values are set per row inside the loop.
            setValues("","",0)
        }
       // The update condition matches both the active store and the item, so only one relation row
       // is touched.
       val strCondition=bl.strGetWhereExpression()+" AND "+blItem.strGetWhereExpression()
       val updateStatement=updateMaker.objGetUpdate(entityManager.strPhysicalName("StoreItem"),strCondition)
       // The store part is bound once because it is the same for every row; the item part is set
       // again for each row below.
       bl.setPreparedStatement(updateStatement)
       bl.setUpdateMaker(updateMaker)
       blItem.setUpdateMaker(updateMaker)
       val insertStatement=updateMaker.objGetInsert("STORES_ITEMS")
       val inpFullList=inpDTO.getFormSequence("tblList")
       database.beginTransaction()
        for (i in 0 until inpFullList.size()) {
              val row=inpFullList.get(i)
              // onAddRecordToList starts every row at false, so only rows flagged afterwards are
              // written.
              if (row.blnGet("B_Needed")){
                  blItem.setFromCollection(row,"S_User","S_Id_Device","ID")
                  // A null N_State means the list's join found no STORES_ITEMS row for this store;
                  // with the inner join of SHOW_FREQUENT_ONLY it is never null.
                  val value=row.intObjGet("N_State")
                  // Items without a store relation yet are inserted, the rest updated
                  if (value==null){
                      blItem.setPreparedStatement(insertStatement)
                      database.executeUpdate(insertStatement)
                  }
                  else{
                      blItem.setPreparedStatement(updateStatement)
                      database.executeUpdate(updateStatement)
                  }
              }
        }
       database.commitTransaction()
    }

    /**
     * Filters are keyed by this class's fully qualified name.
     */
    override fun cltCreateFilters(): ClsFilterCollection {
        return ClsFilterCollection("com.solbeVex.psl.businessLogic.functions.ClsItemSelectionFunction")
    }

    /**
     * Rounds the wanted quantity up to whole packs and prices it with the store discount. Example:
     * quantity 7, pack size 3, price 2.5, rate 0.1 gives ceil(2.33) = 3 units, amount 7.5,
     * discount 0.75, F_Total_Amount 6.75.
     */
    override fun onAddRecordToList(pObjAddRecordToList: EvtAddRecordToList) {
        val row=pObjAddRecordToList.values
        val price=row.dblGetSuppressingNull("F_Price")
        val packSize=row.dblGetSuppressingNull("F_PackSize")
        // A missing quantity counts as 0.0, which yields zero units and a zero total.
        var units=row.dblGetSuppressingNull("F_Quantity",0.0)
        // Round the needed quantity up to whole packs
        if (packSize!=0.0){
            units= ceil(units/packSize)
        }
        val amount=price*units
        val discount=amount*discountRate
        val netAmount=amount-discount
        row.add("F_Units",units)
        row.add("F_Total_Amount",netAmount)
        row.add("B_Needed",false)
    }

    /**
     * These lifecycle hooks each run on a new ClsItemFunction from createItemFunction rather than
     * on this object.
     */
    override fun onBeginInsertStatementCreation() = createItemFunction().onBeginInsertStatementCreation()

    override fun onEndInsert() = createItemFunction().onEndInsert()

    override fun onEndUpdate() = createItemFunction().onEndUpdate()

    override fun onInitInsert()  = createItemFunction().onInitInsert()

    override fun onRetrieveData(pRcsData: IntRecordset) = createItemFunction().onRetrieveData(pRcsData)

    /**
     * Adds the STORES_ITEMS and PRICES joins for the active store to the list query, restricts
     * which relations show, and reloads the store discount before rows are added.
     */
    override fun onCreateListQuery(pObjCreateListQueryEvent: EvtCreateListQueryEvent) {
        val bl=concreteDispatcher.objGetActiveStore()
        // The fourth argument qualifies the store columns with STORES_ITEMS so the condition can
        // sit in the join.
        bl.setFieldNames("S_ID_USER_STORES","S_ID_DEVICE_STORES","N_ID_STORE","STORES_ITEMS")
        val strCondition=bl.strGetWhereExpression()
        val ienJoinType :ClsDatabase.EnmJoinType
        val strExpression:String
        // In SHOW_FREQUENT_ONLY mode the inner join keeps only items whose relation to this store
        // is active.
        if (inpDTO.getFormString("hdnVisibilityMode")=="SHOW_FREQUENT_ONLY"){
            strExpression="$strCondition AND STORES_ITEMS.B_ACTIVE = 1"
            ienJoinType= ClsDatabase.EnmJoinType.INNER

        }
        else{
            strExpression=strCondition
            // Otherwise every item is listed, with null StoreItem columns where the store has no
            // relation yet.
            ienJoinType= ClsDatabase.EnmJoinType.LEFT_OUTER
        }
        val strStoreItemJoin=database.strMakeJoin("Item","StoreItem",ienJoinType,strExpression)
        val strPriceJoin=database.strMakeJoin("StoreItem","Price",ClsDatabase.EnmJoinType.LEFT_OUTER,
            " PRICES.B_SELECTED = 1")
        pObjCreateListQueryEvent.extraJoins=strStoreItemJoin+strPriceJoin
        // Binds the store values to the list query's parameters; this must come before
        // loadStoreDiscount renames bl's columns.
        bl.setSqlParameters(pObjCreateListQueryEvent.parameters)
        // Excludes relations that are active with N_State other than 0. In frequent mode this
        // leaves only active rows with N_State 0; otherwise it leaves unrelated items, inactive
        // relations and state-0 rows.
        pObjCreateListQueryEvent.extraCondition="(STORES_ITEMS.B_ACTIVE IS NULL OR NOT STORES_ITEMS.B_ACTIVE OR STORES_ITEMS.N_STATE = 0)"
        rawDiscount=0.0
        // Reloading here keeps discountRate in step with the active store for the rows
        // onAddRecordToList is about to price.
        loadStoreDiscount(bl)
    }

    fun unselectItem() = createItemFunction().unselectItem()

    /**
     * Must run before any list query or relation write, since both lateinit singletons are
     * assigned only here.
     */
    override fun onInitialize() {
        concreteDispatcher= ClsConcreteTaskReceptor.getObjInstance()
        entityManager3=ClsCEM.getObjInstance()
    }
}
