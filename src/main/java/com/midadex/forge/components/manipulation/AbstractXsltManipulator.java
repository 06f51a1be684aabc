/*
 * Applies an XSLT stylesheet to each record's XML document and passes the record on. Each engine
 * compiles the stylesheet once into shared Templates while it is constructed. Each thread then
 * gets its own Transformer from those Templates. process replaces the record's XML with the
 * transformed output before emitting it.
 */
package com.midadex.forge.components.manipulation;

import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;


import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.dom4j.Document;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

public abstract class AbstractXsltManipulator
  extends Filter
  implements AbstractXsltManipulatorConfig
{
  public AbstractXsltManipulator(){
    this.setShape(USER_PROCESS_SHAPE);
  }

  protected abstract class Engine extends Filter.Engine
  {

    Templates m_templates;
    protected abstract Document getStylesheet();

    ThreadLocal m_xsltTransformer;

    protected Engine(Pipeline.Engine pipelineEngine){
      super(pipelineEngine);

      try {
        // getStylesheet is called from this constructor, so subclass overrides run before their
        // own constructor bodies and must not rely on fields of the subclass engine.
        m_templates = TransformerFactory.newInstance().newTemplates(new DocumentSource(getStylesheet()));
      } catch (TransformerException te) {
        throw new RuntimeException("Unable to create transformation templates ", te);
      }

      m_xsltTransformer =
        new ThreadLocal() {
          // Runs once per thread on its first get, so a Transformer is never shared between
          // threads.
          protected synchronized Object initialValue() {
            Transformer trans = null;
            try
            {
              trans =  m_templates.newTransformer();
            }
            catch (TransformerException te)
            {
               throw new RuntimeException("XSLT transformer creation failed ", te);
            }

            return trans;
          }
        };

    }

    public void process(Record record) {

      DocumentResult output = new DocumentResult();

      Transformer trans = (Transformer)m_xsltTransformer.get();

      try {
        trans.transform(new DocumentSource(record.getXML()), output);
      } catch (TransformerException te) {
        throw new RuntimeException("XSLT transformation failed", te);
      }

      // The same Record object is emitted, now carrying the output document in place of its
      // original XML.
      record.setXML(output.getDocument());
      emit(record);
    }
  }
}
