/*
 * Maps the ShoppingGroupUser entity to a form with hidden user, device and id fields and a visible
 * description, and sets how records are written. Before an insert statement is built, a new ID is
 * drawn from the EXTERNAL_USERS counter. Every statement is stamped with the current time. List
 * queries are narrowed by a privacy condition. Both of these hooks use the taskReceptor field,
 * which onInitialize sets.
 */
package com.solbeVex.psl.businessLogic.functions;

import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor;

import app.report.DataType;
import app.report.util.time.TimeUtil;

import java.util.Date;

import org.belleVio.database.ClsUpdateMaker;
import org.belleVio.database.entities.ClsEntity;
import org.belleVio.database.entities.ClsEntityField;
import org.belleVio.functions.ClsFunction;
import org.belleVio.functions.ClsFunctionField;

public class ClsExternalUserFunction extends ClsFunction {
	@Override
	protected void configure() {
		ClsEntity entity = entityManager.objGetEntity("ShoppingGroupUser");
		setEntity(entity);
		versionColumn = "";
		ClsEntityField field = entity.objGetField("S_User");
		ClsFunctionField funField = new ClsFunctionField(this, field);
		funField.setStrName("S_User");
		funField.setStrComponentName("hdnUser");
		funField.setIenType(DataType.ALPHANUMERIC);
		funField.setBlnIncludeInInserts(true);
		fields.add(funField.getStrName(), funField);

		field = entity.objGetField("S_Device");
		funField = new ClsFunctionField(this, field);
		// The entity column S_Device is exposed to the form under the name S_Id_Device.
		funField.setStrName("S_Id_Device");
		funField.setStrComponentName("hdnDevice");
		funField.setIenType(DataType.ALPHANUMERIC);
		funField.setBlnIncludeInInserts(true);
		fields.add(funField.getStrName(), funField);

		field = entity.objGetField("ID");
		funField = new ClsFunctionField(this, field);
		funField.setStrName("ID");
		funField.setStrComponentName("hdnId");
		funField.setIenType(DataType.INTEGER);
		funField.setBlnIncludeInInserts(true);
		fields.add(funField.getStrName(), funField);

		// Description keeps its default name and is not flagged for inserts; defaultOrder below
		// looks it up by the key "Description" to sort lists by its physical column.
		field = entity.objGetField("Description");
		funField = new ClsFunctionField(this, field);
		funField.setStrComponentName("txtDescription");
		funField.setIenType(DataType.ALPHANUMERIC);
		fields.add(funField.getStrName(), funField);
		defaultOrder = tableName + "." + fields.get("Description").getStrPhysicalName();
	}

	@Override
	public void onBeginInsertStatementCreation() {
		// The new id goes into the hdnId form value, which the ID field is bound to, so the insert
		// carries it.
		int newX = taskReceptor.intGetNextId("EXTERNAL_USERS");
		inpDTO.getFormData().set("hdnId", newX);
	}

	@Override
	protected void onCreateListQuery(EvtCreateListQueryEvent event) {
		event.extraCondition = taskReceptor.strPrivacyCondition(tableName);
	}

	ClsConcreteTaskReceptor taskReceptor;

	@Override
	protected void onInitialize() {
		taskReceptor = ClsConcreteTaskReceptor.Companion.getObjInstance();
	}

	@Override
	protected void onBuildStatement(ClsUpdateMaker objMaker) {
		Date datNow = TimeUtil.now();
		// Inserts also get D_INSERT and B_UPDATED_FROM_SERVER set to false; updates only refresh
		// D_TIMESTAMP, which on an insert equals D_INSERT since both use datNow.
		if (blnInsert()) {
			objMaker.addField("D_INSERT", datNow);
			objMaker.addField("B_UPDATED_FROM_SERVER", false);
		}
		objMaker.addField("D_TIMESTAMP", datNow);
	}
}
