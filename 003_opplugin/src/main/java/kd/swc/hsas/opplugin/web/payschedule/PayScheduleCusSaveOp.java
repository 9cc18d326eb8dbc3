/*
 * Custom save for a pay schedule that copies the saved record into a hsas_payschedule record
 * inside the operation's transaction. Beyond loading the listed fields and running the base and
 * custom validators, it looks up the target by the source's id. When no target exists it creates
 * an empty one, so an edit overwrites the existing schedule and a first save creates it. Audit,
 * status and enable fields are then set to fixed values, and the record is written with updateOne.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsas.opplugin.validator.payschedule.PayScheduleCusSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 发薪计划自定义保存Op
 */
public class PayScheduleCusSaveOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeyList = e.getFieldKeys();
        fieldKeyList.add("id");
        fieldKeyList.add("number");
        fieldKeyList.add("name");
        fieldKeyList.add("payrollgrp");
        fieldKeyList.add("payrollgrpv");
        fieldKeyList.add("payrollscene");
        fieldKeyList.add("calperiodtype");
        fieldKeyList.add("calperiod");
        fieldKeyList.add("startdate");
        fieldKeyList.add("enddate");
        fieldKeyList.add("tracker");
        fieldKeyList.add("isenable");
        fieldKeyList.add("receiver");
        fieldKeyList.add("msgtpl");
        fieldKeyList.add("msgpushstep");
        fieldKeyList.add("msgpushnum");
        fieldKeyList.add("msgpushdaytype");
        fieldKeyList.add("msgpushtime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayScheduleCusSaveValidator());
    }
    
    /**
     * 覆盖beginOperationTransaction方法，实现自动生成主数据
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	SWCDataServiceHelper paySchHelper = new SWCDataServiceHelper("hsas_payschedule");
    	// With no data entities there is nothing to copy, and returning here keeps the [0] access
    	// below from throwing.
    	if(e.getDataEntities().length == 0) {
    		return;
    	}
    	// Only the first entity is processed; further entities in the same batch are not copied by
    	// this method.
    	DynamicObject srcDy = e.getDataEntities()[0];
		// 编辑保存时，获取已有的主数据，不存在时新建
		DynamicObject paySchDy = paySchHelper.queryOne(srcDy.get("id"));
		if (paySchDy == null) {
			paySchDy = paySchHelper.generateEmptyDynamicObject();
		}
        // 各自模板复制到发薪计划字段值
        SWCHisBaseDataHelper.transferDynamicObject(srcDy, paySchDy, null, null);
    	
        // 需要额外处理的字段
		paySchDy.set("calperiodtype", srcDy.get("payrollscene.periodtype.id"));
		// 生成来源
		paySchDy.set("generatesource", "1");
		// 创建时间
		Date createDate = new Date();
		// 当前用户
		long userId = RequestContext.get().getCurrUserId();
		// 创建时间
		paySchDy.set("createtime", createDate);
		// 创建者
		paySchDy.set("creator", userId);
		// 修改时间
		paySchDy.set("modifytime", createDate);
		// 修改者
		paySchDy.set("modifier", userId);
		// 设置数据状态
		paySchDy.set("status", "A");
		//禁用人
		paySchDy.set("disabler", 0L);
		// 序列
		paySchDy.set("index", 0);
		// 设置启用状态
		paySchDy.set("enable", "1");
		// 系统预置
		paySchDy.set("issyspreset", "0");
		// 组织
		paySchDy.set("org", srcDy.getLong("payrollgrp.org.id"));
		//发薪计划状态
		paySchDy.set("schedulestatus", PayScheduleStatusEnum.UNSTARTED.getCode());
		// updateOne writes the copied record directly; the source entity itself is not written by
		// this method.
		paySchHelper.updateOne(paySchDy);
    }
}
