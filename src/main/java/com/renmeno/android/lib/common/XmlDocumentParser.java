/*
 * Builds DOM Documents from strings, input streams or LocalFileStream streams, all through
 * parseStream, and joins the text of a node's direct children. Failures are rethrown as
 * ApiException carrying only the original exception's text. A new DocumentBuilderFactory is made
 * for each parse, with external entity resolution switched off where the parser allows it.
 */
package com.renmeno.android.lib.common;

import com.renmeno.clientAPI.Stream;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlDocumentParser implements XmlParser
{    
    @Override
    public final Document parseString(String data) throws ApiException
    {
        try
        {
            // UTF-8 is a charset every Java platform must support, so this catch is not reached in
            // practice.
            return parseStream(new ByteArrayInputStream(data.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            throw new ApiException();
        }
    }
    
    public static Document parseStream(InputStream stream) throws ApiException
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document ret;

        // Do not resolve external entities where the parser supports switching them off
        try
        {
            // If the first setFeature throws, the second is skipped, because both are in the same
            // try.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // Feature not supported by this parser
        }

        try
        {
            // The factory is left at its default, which is not namespace aware, so element names
            // keep any prefix they have.
            ret = dbf.newDocumentBuilder().parse(stream);
        }
        catch (Exception e)
        {
            // Only the exception's toString text is kept, and the cause is not chained.
            throw new ApiException(e.toString());
        }

        return ret;
    }

    /**
     * Concatenates the values of the node's direct children.
     */
    @Override
    public final String getText(Node node) throws ApiException
    {
        try
        {
            NodeList childNodes = node.getChildNodes();
            StringBuilder text = new StringBuilder();
           
            // Text and CDATA children give their content, while element children return a null
            // value and are skipped, so text nested deeper is left out. For example,
            // <a>x<b>y</b>z</a> yields "xz".
            for(int i = 0; i < childNodes.getLength(); i++)
            {
                String nodeValue = childNodes.item(i).getNodeValue();
            
                if (nodeValue != null)
                {
                    text.append(nodeValue);
                }
            }
            
            return text.toString();
        }
        catch (Exception e)
        {
            throw new ApiException(e.toString());
        }
    }

    @Override
    public final Document parse(Stream stream) throws ApiException
    {
        // The cast requires a LocalFileStream. Any other Stream throws ClassCastException here,
        // outside the try, so it is not wrapped in an ApiException.
        LocalFileStream ls = (LocalFileStream)stream;
        Document doc;
        try
        {
            doc = parseStream(ls.getInputStream());
        }
        catch (Exception e)
        {
            throw new ApiException(e.toString());
        }
        return doc;
    }
}
