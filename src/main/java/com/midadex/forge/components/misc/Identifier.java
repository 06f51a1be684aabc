/*
 * Gives each passing record an identity read from its own XML, and applies an action string to
 * decide what happens to it. In process, validate rejects records that already have an identity.
 * selectIdentity and selectActionEnum then read the identity and the action through XPaths, and
 * checkDuplicates rejects an identity repeated within the batch. Finally, the trace for that
 * identity decides whether to emit a new identified record, notify a delete, do both, or throw.
 * The disk-backed set of seen identity hashes is created in batchStarted and destroyed in
 * batchEnded, so process relies on running between those two calls.
 */
package com.midadex.forge.components.misc;

import com.midadex.forge.base.ByteArrayByteArrayTranslator;
import com.midadex.forge.base.Component;
import com.midadex.forge.base.DiskCollectionFactory;
import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordFactory;
import com.midadex.forge.util.FlushableSet;
import com.midadex.forge.util.PreferredStringHash;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.io.IOException;

import org.dom4j.XPath;

/**
 * Adds 'record identifier' functionality to a pipeline.
 * <p>
 * <b>CAUTION:</b> The use of this component, while providing flexibility, puts
 * the burden of correctness on the developer to ensure a pipeline is correct,
 * efficient and consistent with data from previous system runs. An example
 * being that the identifier information must pass through each filter in the
 * pipeline, transforming each record while leaving each identifier intact.
 */
public class Identifier extends Filter implements IdentifierConfig {

	/**
	 * The default selects the string value of the property element named id under the record root.
	 */
	XPath identityXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("/record/property[@name='id']");

	public XPath getIdentityXPath() {
		return identityXPath;
	}

	public void setIdentityXPath(XPath identityXPath) {
		this.identityXPath = identityXPath;
	}

	XPath actionXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("/record/property[@name='action']");

	public XPath getActionXPath() {
		return actionXPath;
	}

	public void setActionXPath(XPath actionXPath) {
		this.actionXPath = actionXPath;
	}

	class Engine extends Filter.Engine {
		/**
		 * Actions are bit flags, so combined actions such as add-or-replace can be tested one flag
		 * at a time with a bitwise and.
		 */
		final static int ACTION_ADD = 0x01;
		final static int ACTION_REPLACE = 0x02;
		final static int ACTION_DELETE = 0x04;
		final static int ACTION_IGNORE = 0x08;
		final static int ACTION_ADD_OR_REPLACE = ACTION_ADD | ACTION_REPLACE;
		final static int ACTION_DELETE_OR_IGNORE = ACTION_DELETE | ACTION_IGNORE;

		/**
		 * Holds hashes of the identities seen in the current batch; it is null until batchStarted
		 * runs.
		 */
		FlushableSet identifiersSeen;

		protected Engine(Pipeline.Engine pipelineEngine) {
			super(pipelineEngine);
		}

		protected void batchStarted() throws IOException {
			identifiersSeen = DiskCollectionFactory.makeSet(new File(getStateDirectory(), "identifiers-seen"), new ByteArrayByteArrayTranslator(PreferredStringHash.getMaximumHashLength(), true));
		}

		protected void batchEnded() throws IOException {
			identifiersSeen.destroy();
		}

		/**
		 * Synchronized so the test and the insert happen as one step for concurrent callers.
		 * Because add returns false for a hash already present, two records with id "a" in one
		 * batch fail on the second.
		 */
		synchronized void checkDuplicates(String identity, Record record) {
			if (!identifiersSeen.add(PreferredStringHash.hash(identity, false))) {
				throw new RuntimeException("A record with identity " + identity + " was already processed in this " + "batch, failure processing the record " + record.getXML().asXML());
			}
		}

		protected void process(Record record) throws IOException {
			validate(record);

			String identity = selectIdentity(record);
			int action = selectActionEnum(record);

			checkDuplicates(identity, record);
			// A null trace is handled as an identity with no earlier record.
			RecordFactory.Trace trace = getRecordFactory().extractTrace(identity, getPipelineEngine());
			if (trace == null) {
				// With no trace, add (0x01) and add-or-replace (0x03) emit. Delete-or-ignore
				// (0x0C) has the ignore bit, so the record is silently dropped. Replace and delete
				// have neither bit and throw.
				if ((action & ACTION_ADD) != 0) {
					emit(getRecordFactory().createRecord(identity, record.getXML()));
				} else if ((action & ACTION_IGNORE) == 0) {
					throw new RuntimeException("The record identity " + identity + " does not exist, therefore " + "the action " + selectAction(record) + " could not be applied, " + "failure processing the record " + record.getXML().asXML());
				}
			} else {
				// With a trace, delete and delete-or-ignore only notify the delete. Replace and
				// add-or-replace (0x03 & 0x04 is 0, 0x03 & 0x02 is not) notify the delete and then
				// emit the new version. Plain add throws.
				if ((action & ACTION_DELETE) != 0) {
					trace.notifyDelete();
				} else if ((action & ACTION_REPLACE) != 0) {
					trace.notifyDelete();
					emit(getRecordFactory().createRecord(identity, record.getXML()));
				} else {
					throw new RuntimeException("The record identity " + identity + " exists, therefore the " + "action " + selectAction(record) + " could not be applied, " + "failure processing the record " + record.getXML().asXML());
				}
			}
		}

		/**
		 * Records reaching this filter must not already carry an identity.
		 */
		void validate(Record record) {
			if (record.getIdentity() != null) {
				throw new RuntimeException("Identity already exists on the record " + record.getXML().asXML());
			}
		}

		String selectIdentity(Record record) {
			String identity = identityXPath.valueOf(record.getXML());
			// An empty selection is treated the same as no selection.
			if (identity == null || "".equals(identity)) {
				throw new RuntimeException("The XPath " + identityXPath.getText() + " did not select an " + "identity from the record " + record.getXML().asXML());
			}
			return identity;
		}

		String selectAction(Record record) {
			String action = actionXPath.valueOf(record.getXML());
			if (action == null || "".equals(action)) {
				throw new RuntimeException("The XPath " + actionXPath.getText() + " did not select an " + "action from the record " + record.getXML().asXML());
			}
			return action;
		}

		/**
		 * Matching ignores case, so "Add Or Replace" is accepted; any other text, including
		 * "ignore" on its own, throws.
		 */
		int selectActionEnum(Record record) {
			String action = selectAction(record);
			if (action.compareToIgnoreCase("add") == 0)
				return ACTION_ADD;
			if (action.compareToIgnoreCase("replace") == 0)
				return ACTION_REPLACE;
			if (action.compareToIgnoreCase("delete") == 0)
				return ACTION_DELETE;
			if (action.compareToIgnoreCase("add or replace") == 0)
				return ACTION_ADD_OR_REPLACE;
			if (action.compareToIgnoreCase("delete or ignore") == 0)
				return ACTION_DELETE_OR_IGNORE;
			throw new RuntimeException("The XPath " + actionXPath.getText() + " selected an invalid action " + "'" + action + "' from the record " + record.getXML().asXML());
		}
	}

	protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
		return new Engine(pipelineEngine);
	}
}
