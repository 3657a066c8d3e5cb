package com.hp.mwlabs.common.html;

import java.io.IOException;
import java.io.Reader;

/**
 * The look-ahead reader behind XMLReaderImpl. A read marks a window, the current construct, at
 * the front of the buffered input; the token methods take characters from that window only and
 * keep the line and column of the read point. Amounts are clamped to the window, because the
 * parser may ask for more than is left.
 */
class LocatorImpl extends org.xml.sax.helpers.LocatorImpl
{
    private static final String NAME_DELIMITERS = "?/>=";

    private Reader m_in;
    private boolean m_eof = false;
    private StringBuffer m_buffer = new StringBuffer();
    // Start of the unread characters in the buffer, and the length of the window there
    private int m_position = 0;
    private int m_window = 0;

    public LocatorImpl(Reader in, String systemId, String publicId)
    {
        m_in = in;
        setSystemId(systemId);
        setPublicId(publicId);
        setLineNumber(1);
        setColumnNumber(1);
    }

    /**
     * Buffers input until count characters are unread, or the input ends; returns whether they are.
     */
    private boolean fill(int count) throws IOException
    {
        while (!m_eof && m_buffer.length() - m_position < count)
        {
            int c = m_in.read();
            if (c == -1)
            {
                m_eof = true;
            }
            else
            {
                m_buffer.append((char)c);
            }
        }
        return m_buffer.length() - m_position >= count;
    }

    private char charAt(int offset)
    {
        return m_buffer.charAt(m_position + offset);
    }

    public boolean isDone() throws IOException
    {
        return !fill(1);
    }

    public boolean isNextCharacter(char c) throws IOException
    {
        return fill(1) && charAt(0) == c;
    }

    public boolean areNextCharacters(String s) throws IOException
    {
        return fill(s.length()) && m_buffer.substring(m_position, m_position + s.length()).equals(s);
    }

    public int read(String term) throws IOException
    {
        return read(term, 0, true);
    }

    public int read(String term, int minLength) throws IOException
    {
        return read(term, minLength, true);
    }

    /**
     * Makes the window run from the read point to the end of term, at least minLength long, or to
     * the end of the input. With quoted, a term inside quotes does not end it. A null term ends
     * the window before the next '<'. Returns the window's length.
     */
    public int read(String term, int minLength, boolean quoted) throws IOException
    {
        m_buffer.delete(0, m_position);
        m_position = 0;
        m_window = 0;
        char quote = 0;
        while (fill(m_window + 1))
        {
            char c = charAt(m_window);
            if (term == null)
            {
                if (c == '<')
                    break;
                m_window++;
                continue;
            }
            m_window++;
            if (quoted && quote == 0 && (c == '\'' || c == '"'))
                quote = c;
            else if (c == quote)
                quote = 0;
            else if (quote == 0 && m_window >= minLength && endsWith(term))
                break;
        }
        return m_window;
    }

    public int getRemaining()
    {
        return m_window;
    }

    public boolean endsWith(String s)
    {
        return m_window >= s.length()
            && m_buffer.substring(m_position + m_window - s.length(), m_position + m_window).equals(s);
    }

    public boolean isWhitespace(int offset)
    {
        return offset < m_window && Character.isWhitespace(charAt(offset));
    }

    public boolean isChar(int offset, char c)
    {
        return offset < m_window && charAt(offset) == c;
    }

    public void consume(int count)
    {
        nextToken(count);
    }

    /**
     * Takes count characters of the window as they are.
     */
    public String nextToken(int count)
    {
        count = Math.max(0, Math.min(count, m_window));
        String token = m_buffer.substring(m_position, m_position + count);
        for (int i = 0; i < count; i++)
        {
            if (token.charAt(i) == '\n')
            {
                setLineNumber(getLineNumber() + 1);
                setColumnNumber(1);
            }
            else
            {
                setColumnNumber(getColumnNumber() + 1);
            }
        }
        m_position += count;
        m_window -= count;
        return token;
    }

    /**
     * A name: see nextToken(String).
     */
    public String nextToken()
    {
        return nextToken(NAME_DELIMITERS, false);
    }

    public String nextToken(String delimiters)
    {
        return nextToken(delimiters, false);
    }

    /**
     * Skips whitespace, takes the characters up to whitespace or one of the delimiters, and skips
     * the whitespace after them. With quoted, a token opening with a quote runs to the matching
     * quote, if the window holds one. Returns "" when no character qualifies.
     */
    public String nextToken(String delimiters, boolean quoted)
    {
        skipWhitespace();
        int end = 0;
        if (quoted && (isChar(0, '\'') || isChar(0, '"')))
        {
            end = m_buffer.indexOf(String.valueOf(charAt(0)), m_position + 1) - m_position + 1;
        }
        if (end <= 0 || end > m_window)
        {
            end = 0;
            while (end < m_window && !isWhitespace(end) && delimiters.indexOf(charAt(end)) == -1)
                end++;
        }
        String token = nextToken(end);
        skipWhitespace();
        return token;
    }

    private void skipWhitespace()
    {
        int count = 0;
        while (isWhitespace(count))
            count++;
        consume(count);
    }
}
